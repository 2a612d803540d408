// Stands in for a serialization library's message base, under names no registry serves.
package protobuf

/** A message; its extensions are plain data under their [Extension] keys. */
open class MessageLite {
    private val extensions = HashMap<Extension, Any?>()
    fun getExtension(extension: Extension): Any? = extensions[extension]
    fun setExtension(extension: Extension, value: Any?) {
        extensions[extension] = value
    }
}

class Extension(private val name: String) {
    override fun toString() = name
}
