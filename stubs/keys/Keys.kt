// Stands in for a crypto library's key base class, and a type library's helper that KeysetAdapter reaches through it.
package keys

abstract class Key {
    /** The ID a keyset must store this key under, or null when any ID will do. */
    abstract fun getIdRequirementOrNull(): Int?
}
