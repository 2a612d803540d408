// Stands in for a type library's name-resolver helpers, under names no registry serves.
package resolvers

import serialization.NameResolver

object NameResolverUtil {
    fun getClassId(resolver: NameResolver, index: Int) = resolver.getQualifiedClassName(index)

    fun getName(resolver: NameResolver, index: Int) = resolver.getString(index)

    /** "in" is 1, "out" 2, invariant 0. */
    fun toVariance(variance: String) = when (variance) {
        "in" -> 1
        "out" -> 2
        else -> 0
    }
}
