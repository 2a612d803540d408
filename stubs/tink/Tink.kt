// Stands in for a crypto library's keyset-handle entries and keyset description, under names no registry serves.
package tink

import keys.Key
import proto.KeyStatusType
import proto.Keyset
import proto.OutputPrefixType

enum class KeyStatus { ENABLED, DISABLED, DESTROYED }

class KeysetEntry(
    private val key: Key,
    val keyStatus: KeyStatusType,
    val id: Int,
    val isPrimary: Boolean,
    val parseFailed: Boolean
) {
    fun getKey() = key

    /** The proto status as a handle status; null where it has none. */
    val status: KeyStatus?
        get() = when (keyStatus) {
            KeyStatusType.ENABLED -> KeyStatus.ENABLED
            KeyStatusType.DISABLED -> KeyStatus.DISABLED
            KeyStatusType.DESTROYED -> KeyStatus.DESTROYED
            else -> null
        }
}

data class KeyInfo(val typeUrl: String, val status: KeyStatusType, val keyId: Int, val outputPrefixType: OutputPrefixType)

data class KeysetInfo(val primaryKeyId: Int, val keyInfo: List<KeyInfo>)

object KeysetUtil {
    fun getKeysetInfo(keyset: Keyset) = KeysetInfo(
        keyset.getPrimaryKeyId(),
        keyset.getKeyList().map { KeyInfo(it.getKeyData().getTypeUrl(), it.getStatus(), it.getKeyId(), it.getOutputPrefixType()) }
    )
}
