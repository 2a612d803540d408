// Stands in for a crypto library's keyset protos, under names no registry serves.
package proto

enum class KeyStatusType { UNKNOWN_STATUS, ENABLED, DISABLED, DESTROYED }

enum class KeyMaterialType { SYMMETRIC, ASYMMETRIC_PUBLIC }

enum class OutputPrefixType { UNKNOWN_PREFIX, TINK, RAW }

/** Holds the message under construction in `instance`; after `build()` shares it, `copyOnWrite()` copies it before the next change. */
class Builder<T>(@JvmField var instance: T, private val copy: (T) -> T) {
    private var shared = false

    fun copyOnWrite() {
        if (shared) {
            instance = copy(instance)
            shared = false
        }
    }

    fun build(): T {
        shared = true
        return instance
    }
}

/**
 * Data-class equality compares value by array reference, whereas protobuf messages compare bytes
 * by content.
 */
data class KeyData(
    private var typeUrl: String = "",
    private var value: ByteArray = ByteArray(0),
    private var keyMaterialType: KeyMaterialType = KeyMaterialType.SYMMETRIC
) {
    fun getTypeUrl() = typeUrl
    fun getValue() = value
    fun getKeyMaterialType() = keyMaterialType

    companion object {
        fun newBuilder() = Builder(KeyData()) { it.copy() }
        /**
         * These setters, like those of the other companions here, write in place without calling
         * copyOnWrite, unlike protobuf-lite builder setters, so an already built message changes
         * unless the caller copies first.
         */
        fun setTypeUrl(m: KeyData, v: String) { m.typeUrl = v }
        fun setValue(m: KeyData, v: ByteArray) { m.value = v }
        fun setKeyMaterialType(m: KeyData, v: KeyMaterialType) { m.keyMaterialType = v }
    }
}

data class KeysetKey(
    private var keyData: KeyData? = null,
    private var status: KeyStatusType = KeyStatusType.UNKNOWN_STATUS,
    private var keyId: Int = 0,
    private var outputPrefixType: OutputPrefixType = OutputPrefixType.UNKNOWN_PREFIX
) {
    fun hasKeyData() = keyData != null
    fun getKeyData() = keyData ?: KeyData()
    fun getStatus() = status
    fun getKeyId() = keyId
    fun getOutputPrefixType() = outputPrefixType

    companion object {
        fun newBuilder() = Builder(KeysetKey()) { it.copy() }
        fun setKeyData(m: KeysetKey, v: KeyData) { m.keyData = v }
        fun setStatus(m: KeysetKey, v: KeyStatusType) { m.status = v }
        fun setKeyId(m: KeysetKey, v: Int) { m.keyId = v }
        fun setOutputPrefixType(m: KeysetKey, v: OutputPrefixType) { m.outputPrefixType = v }
    }
}

data class Keyset(private var primaryKeyId: Int = 0, private val keys: MutableList<KeysetKey> = ArrayList()) {
    fun getPrimaryKeyId() = primaryKeyId
    fun getKeyCount() = keys.size
    fun getKeyList(): List<KeysetKey> = keys
    fun getKey(i: Int) = keys[i]

    companion object {
        fun newBuilder() = Builder(Keyset()) { it.copy(keys = ArrayList(it.keys)) }
        fun addKey(m: Keyset, k: KeysetKey) { m.keys.add(k) }
        fun setPrimaryKeyId(m: Keyset, id: Int) { m.primaryKeyId = id }
    }
}
