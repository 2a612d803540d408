/*
 * Builds a keyset proto key by key with KeysetAdapter.buildKeyProto, then parses it back with
 * KeysetAdapter.fromKeyset; each key's 16-byte value is filled with its own ID.
 */
package crypto.keyset

import proto.KeyMaterialType
import proto.KeyStatusType
import proto.Keyset
import proto.OutputPrefixType
import registry.LegacyProtoKey
import registry.ProtoKeySerialization

// Parses a keyset of two AES keys and prints its primary and its description.
fun main() {
    val keyset = Keyset.newBuilder()
    for (id in listOf(101, 202)) {
        val serialization = ProtoKeySerialization.create(
            "type.example/AesKey", ByteArray(16) { id.toByte() }, KeyMaterialType.SYMMETRIC, OutputPrefixType.TINK, id
        )
        // With a TINK prefix, the ID given here must match the serialization's, or buildKeyProto
        // fails.
        Keyset.addKey(keyset.instance, KeysetAdapter.buildKeyProto(LegacyProtoKey(serialization), KeyStatusType.ENABLED, id))
    }
    Keyset.setPrimaryKeyId(keyset.instance, 202)
    val handle = KeysetAdapter.fromKeyset(keyset.build())
    println("Primary key ID: ${handle.getPrimary().id}")
    println("Keyset: $handle")
}
