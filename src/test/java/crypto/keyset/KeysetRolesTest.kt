/*
 * Checks KeysetAdapter as a keyset handle, a primitive registry builder, an enum converter, AES
 * and AES-SIV parameter builders and a preferences opener. All of these use fixtures built here.
 * key() makes a keyset key whose one-byte value is its ID, keyset() and parse() wrap keys into a
 * proto and a handle, and fails() checks an exception's type and part of its message. validating()
 * switches the parse-time validation flag on for one block and sets it false afterwards, even when
 * the block throws.
 */
package crypto.keyset

import aead.*
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import config.ConfigFlags
import daead.*
import keys.Key
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import proto.*
import proto.KeyStatusType.DISABLED
import proto.KeyStatusType.ENABLED
import proto.OutputPrefixType.RAW
import registry.*
import tasks.WrapperTask
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException

private const val URL = "type.test/AesKey"

private fun key(
    id: Int, status: KeyStatusType = ENABLED, prefix: OutputPrefixType = OutputPrefixType.TINK,
    url: String = URL, material: KeyMaterialType = KeyMaterialType.SYMMETRIC
) = KeysetKey.newBuilder().apply {
    val data = KeyData.newBuilder()
    KeyData.setTypeUrl(data.instance, url)
    KeyData.setValue(data.instance, byteArrayOf(id.toByte()))
    KeyData.setKeyMaterialType(data.instance, material)
    KeysetKey.setKeyData(instance, data.build())
    KeysetKey.setStatus(instance, status)
    KeysetKey.setKeyId(instance, id)
    KeysetKey.setOutputPrefixType(instance, prefix)
}.build()

private fun keyset(primary: Int, vararg keys: KeysetKey) = Keyset.newBuilder().apply {
    keys.forEach { Keyset.addKey(instance, it) }
    Keyset.setPrimaryKeyId(instance, primary)
}.build()

private fun parse(primary: Int, vararg keys: KeysetKey) = KeysetAdapter.fromKeyset(keyset(primary, *keys))

private fun validating(block: () -> Unit) {
    val flag = ConfigFlags.validateKeysetsOnParsing.value
    flag.set(true)
    try { block() } finally { flag.set(false) }
}

private fun fails(type: Class<out Throwable>, message: String, block: () -> Unit) {
    val e = assertThrows(type, block)
    assertTrue(e.message, e.message!!.contains(message))
}

private fun gse(message: String, block: () -> Unit) = fails(GeneralSecurityException::class.java, message, block)

private fun ise(message: String, block: () -> Unit) = fails(IllegalStateException::class.java, message, block)

/**
 * A constructor from LegacyProtoKey to String; the default body returns an empty string.
 */
private fun ctor(f: (Key) -> Any = { "" }) = PrimitiveConstructor(LegacyProtoKey::class.java, String::class.java, f)

private fun KeysetAdapter.primitive() = getPrimitive(String::class.java)

private class Wrapper : PrimitiveWrapper {
    override fun getInputPrimitiveClass() = String::class.java
    // Builds the String primitive from the handle's primary key alone.
    override fun wrap(keyset: Any, task: WrapperTask) = task.getPrimitive((keyset as KeysetAdapter).getPrimary().getKey())
}

class KeysetRolesTest {
    @Test
    fun parsesReadsWritesAndDescribes() {
        val ks = keyset(2, key(1), key(2, prefix = RAW))
        val handle = KeysetAdapter.fromKeyset(ks)
        assertEquals(2, handle.getPrimary().id)
        // The TINK key keeps its ID as a requirement; the RAW key has none.
        assertEquals(1, handle.getEntry(0).getKey().getIdRequirementOrNull())
        assertNull(handle.getEntry(1).getKey().getIdRequirementOrNull())
        // Writing the handle back yields a proto equal to the one parsed.
        assertEquals(ks, handle.toKeyset())
        assertEquals(
            "KeysetInfo(primaryKeyId=2, keyInfo=[KeyInfo(typeUrl=$URL, status=ENABLED, keyId=1, outputPrefixType=TINK), " +
                "KeyInfo(typeUrl=$URL, status=ENABLED, keyId=2, outputPrefixType=RAW)])",
            handle.toString()
        )
    }

    @Test
    fun getsPrimitiveThroughWrapper() {
        val builder = KeysetAdapter(PrimitiveRegistry())
        builder.registerPrimitiveConstructor(ctor { "key " + it.getIdRequirementOrNull() })
        builder.registerPrimitiveWrapper(Wrapper())
        // The built maps replace the global registry, so the parse below finds this constructor
        // and wrapper; primary 7 gives "key 7".
        @Suppress("UNCHECKED_CAST")
        MutablePrimitiveRegistry.globalInstance.registryRef.set(
            PrimitiveRegistry(builder.data as Map<PrimitiveConstructorIndex, PrimitiveConstructor>, builder.extra as Map<Class<*>, PrimitiveWrapper>)
        )
        assertEquals("key 7", parse(7, key(3), key(7)).primitive())
    }

    @Test
    fun buildsPrimitiveRegistry() {
        val base = PrimitiveRegistry(wrappers = mapOf(String::class.java to Wrapper()))
        val builder = KeysetAdapter(base)
        val constructor = ctor()
        builder.registerPrimitiveConstructor(constructor)
        builder.registerPrimitiveConstructor(constructor)
        // Registering the same constructor twice keeps one entry, and the base registry's
        // constructors stay empty.
        assertEquals(listOf(constructor), (builder.data as Map<*, *>).values.toList())
        assertTrue(base.constructors.isEmpty())
        // A second, different constructor with the same classes is refused, and so is a new
        // wrapper for String when base already has one.
        gse("non-equal PrimitiveConstructor") { builder.registerPrimitiveConstructor(ctor()) }
        gse("non-equal PrimitiveWrapper") { builder.registerPrimitiveWrapper(Wrapper()) }
        assertThrows(NullPointerException::class.java) { builder.registerPrimitiveConstructor(null) }
    }

    @Test
    fun convertsEnumsBothWays() {
        val converter = KeysetAdapter(0, mapOf(RAW to AesVariant.NO_PREFIX), mapOf(AesVariant.NO_PREFIX to RAW))
        assertEquals(AesVariant.NO_PREFIX, converter.fromProtoEnum(RAW))
        assertEquals(RAW, converter.toProtoEnum(AesVariant.NO_PREFIX))
        // Only values in the maps convert; anything else throws, naming the value.
        gse("proto enum: TINK") { converter.fromProtoEnum(OutputPrefixType.TINK) }
        gse("object enum: TINK") { converter.toProtoEnum(AesVariant.TINK) }
    }

    @Test
    fun buildsAesAndAesSivParameters() {
        // Kind 17 builds AES parameters and 18 builds AES-SIV ones; key size and variant must both
        // be set before building.
        val aes = KeysetAdapter(17, false).apply { setKeySize(16); extra = AesVariant.TINK }
        assertEquals(AesParameters(16, AesVariant.TINK), aes.buildAesParameters())
        val siv = KeysetAdapter(18, false).apply { setKeySize(48); extra = AesSivVariant.TINK }
        assertEquals(AesSivParameters(48, AesSivVariant.TINK), siv.buildAesSivParameters())
    }

    @Test
    fun rejectsWrongKeySizeAndMissingParts() {
        val iape = InvalidAlgorithmParameterException::class.java
        // AES refuses 48 bytes and AES-SIV refuses 16; building with size or variant unset throws.
        fails(iape, "32-byte AES keys") { KeysetAdapter(17, false).setKeySize(48) }
        fails(iape, "64-byte AES-SIV") { KeysetAdapter(18, false).setKeySize(16) }
        gse("Key size is not set") { KeysetAdapter(17, false).buildAesParameters() }
        gse("Variant is not set") { KeysetAdapter(18, false).apply { setKeySize(32) }.buildAesSivParameters() }
    }

    @Test
    fun rejectsBadKeysetsUnderFlagOrLater() {
        val strict = "type.test/Strict"
        MutableSerializationRegistry.globalInstance.registerParser(strict) {
            // Parsing a strict key fails when its first value byte exceeds 5, so key 4 parses and
            // key 9 does not.
            if (it.value[0] > 5) throw GeneralSecurityException("bad value") else LegacyProtoKey(it)
        }
        val unusable = arrayOf(key(1), key(2, KeyStatusType.UNKNOWN_STATUS))
        val unparsable = arrayOf(key(1), key(4, url = strict), key(9, url = strict))
        // An empty keyset fails with or without the flag.
        gse("empty keyset") { parse(1) }
        validating {
            gse("empty keyset") { parse(1) }
            gse("KeyID 1 is duplicated") { parse(1, key(1), key(2), key(1)) }
            gse("Primary key id not") { parse(3, key(1)) }
            gse("wrong status") { parse(1, *unusable) }
            gse("bad value") { parse(1, *unparsable) }
        }
        // Without the flag, bad keys are kept and fail only when that entry is read or a primitive
        // is built, with messages naming the index.
        val lenient = parse(1, *unusable)
        ise("position 1 has wrong status") { lenient.getEntry(1) }
        gse("index 1 and type_url $URL failed") { lenient.primitive() }
        val fallback = parse(1, *unparsable)
        fallback.getEntry(1)
        ise("position 2 didn't parse correctly") { fallback.getEntry(2) }
        gse("index 2 and type_url $strict failed") { fallback.primitive() }
        // Indexes past the last key throw IndexOutOfBoundsException.
        assertThrows(IndexOutOfBoundsException::class.java) { fallback.getEntry(3) }
    }

    @Test
    fun rejectsBadPrimariesKeysAndIds() {
        val disabledPrimary = parse(1, key(1, DISABLED), key(2))
        // A disabled primary parses, but it can't be read as the primary or used for a primitive.
        ise("isn't enabled") { disabledPrimary.getPrimary() }
        gse("a valid primary") { disabledPrimary.primitive() }
        // Primary 3 names no key in the keyset.
        ise("no valid primary") { parse(3, key(1)).getPrimary() }
        // The missing wrapper is reported for Runnable even though this keyset also has no valid
        // primary.
        gse("No wrapper found") { parse(3, key(1, material = KeyMaterialType.ASYMMETRIC_PUBLIC)).getPrimitive(Runnable::class.java) }
        gse("one ENABLED key") { parse(1, key(1, DISABLED)).primitive() }
        // Two enabled keys share the primary's ID, which makes the primary ambiguous.
        gse("multiple primary keys") { parse(1, key(1), key(1)).primitive() }
        val tinkKey = LegacyProtoKey(KeysetAdapter.toProtoKeySerialization(key(5)))
        // A TINK key keeps its ID requirement, so building it with ID 6 fails; a RAW key takes
        // whatever ID is given.
        gse("Wrong ID set") { KeysetAdapter.buildKeyProto(tinkKey, ENABLED, 6) }
        val rawKey = LegacyProtoKey(KeysetAdapter.toProtoKeySerialization(key(5, prefix = RAW)))
        assertEquals(6, KeysetAdapter.buildKeyProto(rawKey, ENABLED, 6).getKeyId())
    }
}

@RunWith(RobolectricTestRunner::class)
class KeysetPreferencesTest {
    @Test
    fun opensNamedOrDefaultPreferences() {
        val context: Context = RuntimeEnvironment.getApplication()
        // A file name opens that preferences file, and null opens the default preferences, as the
        // reads below confirm.
        for (file in listOf("named", null)) {
            (KeysetAdapter(context, "keyset", file).data as SharedPreferences.Editor).putString("k", file ?: "default").commit()
        }
        assertEquals("named", context.getSharedPreferences("named", 0).getString("k", null))
        assertEquals("default", PreferenceManager.getDefaultSharedPreferences(context).getString("k", null))
        assertThrows(IllegalArgumentException::class.java) { KeysetAdapter(context, null, null) }
    }
}
