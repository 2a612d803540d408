// Stands in for a language runtime's class reference, under a name no registry serves.
package reflect

class ClassReference(private val jClass: Class<*>) {
    /** The class's fully qualified name, or null for a local or anonymous class. */
    fun getQualifiedName(): String? = jClass.canonicalName
}
