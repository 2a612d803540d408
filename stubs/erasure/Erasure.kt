// Stands in for a type library's erasure attributes, under names no registry serves.
package erasure

import descriptors.TypeParameterDescriptor
import types.KotlinType

/** The type parameters an erasure is already inside, and the type it falls back on. */
data class ErasureTypeAttributes(val visitedTypeParameters: Set<TypeParameterDescriptor>? = null, val defaultType: KotlinType? = null) {
    fun withVisited(parameter: TypeParameterDescriptor) = copy(visitedTypeParameters = visitedTypeParameters.orEmpty() + parameter)
}
