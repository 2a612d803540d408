// Stands in for a crypto library's deterministic AES-SIV parameters, under names no registry serves.
package daead

enum class AesSivVariant { TINK, NO_PREFIX }

data class AesSivParameters(val keySizeBytes: Int, val variant: AesSivVariant)
