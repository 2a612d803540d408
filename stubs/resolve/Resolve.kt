// Stands in for a type library's resolution helpers, under names no registry serves.
package resolve

import crypto.keyset.KeysetAdapter
import descriptors.ClassDescriptor
import descriptors.TypeParameterDescriptor
import types.ErasureCacheKey
import types.TypeSubstitutor
import types.TypeUtils

/** Kind 10: erases one type parameter's upper bounds through the adapter. */
class ErasureFunction(val kind: Int, private val adapter: KeysetAdapter) : (Any?) -> Any? {
    override fun invoke(key: Any?): Any? {
        val (parameter, attributes) = key as ErasureCacheKey
        val inner = attributes.withVisited(parameter)
        val bounds = parameter.getUpperBounds()
        // Other type parameters the bounds mention stand for their own erasure.
        val others = bounds.flatMap(TypeUtils::constructorsIn).mapNotNull { it.getDeclarationDescriptor() as? TypeParameterDescriptor }
            .filter { it !in inner.visitedTypeParameters!! }
        val substitutor = TypeSubstitutor(others.associate { it.getDefaultType() to adapter.getErasedUpperBound(it, inner) })
        return adapter.eraseUpperBounds(substitutor, bounds, inner).firstOrNull() ?: adapter.defaultTypeFor(inner)
    }
}

object DescriptorUtils {
    fun isKind(descriptor: ClassDescriptor, kind: Int) = descriptor.kind == kind
}
