// Stands in for a crypto library's AES parameters, under names no registry serves.
package aead

enum class AesVariant { TINK, NO_PREFIX }

data class AesParameters(val keySizeBytes: Int, val variant: AesVariant)
