// Stands in for a crypto library's primitive-wrapping task, under a name no registry serves.
package tasks

import keys.Key
import registry.PrimitiveConstructorIndex
import registry.PrimitiveRegistry
import registry.PrimitiveWrapper
import java.security.GeneralSecurityException

/** Makes, for a wrapper, the primitive of one key through the registry's constructors. */
class WrapperTask(val kind: Int, val registry: PrimitiveRegistry, val wrapper: PrimitiveWrapper) {
    fun getPrimitive(key: Key): Any {
        val index = PrimitiveConstructorIndex(key.javaClass, wrapper.getInputPrimitiveClass())
        val constructor = registry.constructors[index] ?: throw GeneralSecurityException("No constructor for $index")
        return constructor.constructPrimitive(key)
    }
}
