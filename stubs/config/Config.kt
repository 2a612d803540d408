// Stands in for a crypto library's configuration flags, under names no registry serves.
package config

import java.util.concurrent.atomic.AtomicBoolean

class Flag(initial: Boolean) {
    @JvmField
    val value = AtomicBoolean(initial)
}

object ConfigFlags {
    @JvmField
    val validateKeysetsOnParsing = Flag(false)
}
