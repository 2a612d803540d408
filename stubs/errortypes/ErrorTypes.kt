// Stands in for a type library's error types, under names no registry serves.
package errortypes

import descriptors.ClassDescriptor
import types.SimpleType

enum class ErrorTypeKind { INTERSECTION_OF_ERROR_TYPES, CANNOT_COMPUTE_ERASED_BOUND, ERROR_CONSTANT_VALUE, NOT_AN_ARRAY_TYPE, NOT_FOUND_ENUM_CLASS }

/** A type whose class is an error class, named "<error>/KIND". */
class ErrorType(val kind: ErrorTypeKind, val detail: String) :
    SimpleType(ClassDescriptor("<error>/$kind").typeConstructor, emptyList(), false) {
    override fun toString() = "[Error type: $kind $detail]"
}

object ErrorUtils {
    fun createErrorType(kind: ErrorTypeKind, vararg details: String) = ErrorType(kind, details.joinToString(" "))

    fun isError(descriptor: Any?) = descriptor is ClassDescriptor && descriptor.classId.startsWith("<error>")
}
