// Stands in for a crypto library's key base class, and a type library's helper that KeysetAdapter reaches through it.
package keys

abstract class Key {
    /** The ID a keyset must store this key under, or null when any ID will do. */
    abstract fun getIdRequirementOrNull(): Int?

    companion object {
        /** The type with each argument replaced by a star; null for a type that is not simple. */
        @JvmStatic
        fun replaceArgumentsWithStars(type: types.KotlinType): types.UnwrappedType? =
            (type.unwrap() as? types.SimpleType)?.let { t ->
                types.TypeUtils.replaceArguments(t, t.getConstructor().getParameters().map { types.StarProjection(it) }, null, 0)
            }
    }
}
