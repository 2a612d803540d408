// Stands in for a crypto library's key-serialization and primitive registries, under names no registry serves.
package registry

import keys.Key
import proto.KeyMaterialType
import proto.OutputPrefixType
import tasks.WrapperTask
import java.security.GeneralSecurityException
import java.util.concurrent.atomic.AtomicReference

class ProtoKeySerialization private constructor(
    val typeUrl: String,
    val value: ByteArray,
    val keyMaterialType: KeyMaterialType,
    val outputPrefixType: OutputPrefixType,
    val idRequirement: Int?
) {
    val objectIdentifier get() = typeUrl

    companion object {
        /**
         * No check ties idRequirement to outputPrefixType here, while the crypto library rejects a
         * RAW key that has an ID and a key of any other prefix that lacks one.
         */
        fun create(typeUrl: String, value: ByteArray, keyMaterialType: KeyMaterialType, outputPrefixType: OutputPrefixType, idRequirement: Int?) =
            ProtoKeySerialization(typeUrl, value, keyMaterialType, outputPrefixType, idRequirement)
    }
}

/** A key kept only as its serialization. */
class LegacyProtoKey(val serialization: ProtoKeySerialization) : Key() {
    override fun getIdRequirementOrNull() = serialization.idRequirement
}

data class ParserIndex(val serializationClass: Class<*>, val objectIdentifier: Any)

class SerializationRegistry(val parsers: Map<ParserIndex, (ProtoKeySerialization) -> Key> = emptyMap())

class MutableSerializationRegistry {
    val registryRef = AtomicReference(SerializationRegistry())

    /**
     * A second parser for the same identifier silently replaces the first, where the library
     * throws for a parser that is not equal to the one already registered.
     */
    fun registerParser(objectIdentifier: Any, parser: (ProtoKeySerialization) -> Key) {
        registryRef.updateAndGet { SerializationRegistry(it.parsers + (ParserIndex(ProtoKeySerialization::class.java, objectIdentifier) to parser)) }
    }

    fun parseKey(serialization: ProtoKeySerialization): Key {
        val parser = registryRef.get().parsers[ParserIndex(ProtoKeySerialization::class.java, serialization.objectIdentifier)]
            ?: throw GeneralSecurityException("No parser for ${serialization.objectIdentifier}")
        return parser(serialization)
    }

    /** Only keys that carry their serialization can be serialized. */
    fun serializeKey(key: Key) =
        (key as? LegacyProtoKey)?.serialization ?: throw GeneralSecurityException("No serializer for ${key.javaClass}")

    companion object {
        @JvmField
        val globalInstance = MutableSerializationRegistry()
    }
}

class PrimitiveConstructor(val keyClass: Class<*>, val primitiveClass: Class<*>, private val create: (Key) -> Any) {
    fun constructPrimitive(key: Key) = create(key)
}

data class PrimitiveConstructorIndex(val keyClass: Class<*>, val primitiveClass: Class<*>)

interface PrimitiveWrapper {
    fun getInputPrimitiveClass(): Class<*>
    fun wrap(keyset: Any, task: WrapperTask): Any
}

class PrimitiveRegistry(
    val constructors: Map<PrimitiveConstructorIndex, PrimitiveConstructor> = emptyMap(),
    val wrappers: Map<Class<*>, PrimitiveWrapper> = emptyMap()
)

class MutablePrimitiveRegistry {
    val registryRef = AtomicReference(PrimitiveRegistry())

    companion object {
        @JvmField
        val globalInstance = MutablePrimitiveRegistry()
    }
}
