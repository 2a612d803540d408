// Stands in for a metadata format's name tables and flags, under names no registry serves.
package serialization

/** Strings by index, and class ids ("pkg/Name") by index. */
class NameResolver(private val strings: List<String>, private val classIds: List<String>) {
    fun getString(index: Int) = strings[index]
    fun getQualifiedClassName(index: Int) = classIds[index]
}

/** One bit of a flags field. */
class Flags(private val bit: Int) {
    fun get(flags: Int) = (flags shr bit) and 1 == 1

    companion object {
        @JvmField
        val IS_UNSIGNED = Flags(0)
    }
}
