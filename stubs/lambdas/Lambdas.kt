// Stands in for a type library's compiled lambda classes, under names no registry serves.
package lambdas

import crypto.keyset.KeysetAdapter
import errortypes.ErrorType
import errortypes.ErrorTypeKind
import errortypes.ErrorUtils

/** Kind 14: makes the error type that erasure falls back on. */
class ErasureLazyInit(val kind: Int, private val adapter: KeysetAdapter) : () -> ErrorType {
    override fun invoke() = ErrorUtils.createErrorType(ErrorTypeKind.CANNOT_COMPUTE_ERASED_BOUND, adapter.toString())
}
