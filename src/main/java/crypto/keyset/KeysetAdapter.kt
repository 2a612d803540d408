/*
 * Keeps several unrelated roles in one class: keysets of serialized keys, a registry of primitive
 * constructors and wrappers, a type-system context and annotation loader for deserialized
 * declarations, emoji editing helpers, flow operators and parameter builders. Each constructor
 * picks an integer kind and fills the two untyped slots data and extra. Most methods that are not
 * one-line delegations cast those slots to what their own constructor stored, so calling them on
 * an instance built for another role fails with a ClassCastException or reads null. Keysets go
 * from a Keyset proto through fromKeyset, which parses each key into an entry, into the kind-15
 * constructor; toKeyset rebuilds the proto, and getPrimitive validates it before handing this
 * object to a registered wrapper. Annotation loading is split between a kind-6 object, which reads
 * protobuf extensions, and the kind-7 object held in its extra, which resolves classes and
 * constant values against a module.
 */
package crypto.keyset

import aead.AesParameters
import aead.AesVariant
import android.content.Context
import android.media.MediaCodec
import android.preference.PreferenceManager
import android.text.Editable
import android.text.Selection
import android.view.KeyEvent
import android.widget.EditText
import annotations.AnnotationDescriptorImpl
import buffers.Buffer
import buffers.BufferReader
import builtins.BuiltIns
import builtins.FqNames
import builtinsproto.BuiltInsProtocol
import callbacks.Callback
import capture.CapturedType
import capture.CapturedTypeConstructor
import checker.EqualityAxioms
import checker.NewCapturedTypeConstructor
import checker.SupertypePolicy
import checker.TypeIntersector
import checker.TypeSystemContext
import checker.TypeSystemOps
import compat.EmojiConfig
import compat.FontCallback
import config.ConfigFlags
import constants.AnnotationConstant
import constants.ArrayValue
import constants.ByteValue
import constants.CharValue
import constants.ConstantValue
import constants.EnumValue
import constants.ErrorValue
import constants.IntValue
import constants.KClassValue
import constants.LongValue
import constants.PrimitiveValue
import constants.ShortValue
import constants.StringValue
import constants.TypedArrayValue
import constants.UnsignedValue
import daead.AesSivParameters
import daead.AesSivVariant
import descriptorimpl.ConstructorDescriptor
import descriptorimpl.ConstructorImpl
import descriptorimpl.NamedDescriptor
import descriptorimpl.ValueParameterImpl
import descriptors.ClassDescriptor
import descriptors.ModuleDescriptor
import descriptors.ModuleLookup
import descriptors.SourceElement
import descriptors.TypeParameterDescriptor
import deserialization.AnnotationLoader
import deserialization.ClassContainer
import deserialization.NotFoundClasses
import deserialization.ProtoContainer
import emoji.EmojiMetadata
import emoji.EmojiSpan
import emoji.GlyphChecker
import emojiwidget.EmojiEditableFactory
import emojiwidget.EmojiTextWatcher
import enums.Ordinals
import erasure.ErasureTypeAttributes
import errortypes.ErrorType
import errortypes.ErrorTypeKind
import errortypes.ErrorUtils
import events.EventMessage
import exceptions.UncheckedException
import executors.HandlerExecutor
import extensions.ExtensionUtil
import flow.AbortingCollector
import flow.FlaggedCollector
import flow.Flow
import flow.FlowCollector
import flow.UpstreamFlow
import flowimpl.AbortFlowException
import flowimpl.SafeCollector
import fontresults.TypefaceResult
import fontresults.TypefaceRunnable
import functions.FlowBlock
import functions.FlowCondition
import functions.FlowPredicate
import keys.Key
import lambdas.ErasureLazyInit
import loaders.ExtensionLoader
import loaders.FailureRunnable
import media.CryptoPatterns
import media.MediaListener
import media.MediaSource
import model.ArgumentList
import model.CapturedTypeMarker
import model.KotlinTypeMarker
import model.SimpleTypeMarker
import model.TypeArgumentListMarker
import model.TypeConstructorMarker
import options.ErasureOptions
import parsers.Extractor
import proto.KeyData
import proto.KeyMaterialType
import proto.KeyStatusType
import proto.Keyset
import proto.KeysetKey
import proto.OutputPrefixType
import protobuf.MessageLite
import protos.AnnotationProto
import protos.ConstructorProto
import protos.EnumEntryProto
import protos.FunctionProto
import protos.PropertyProto
import protos.TypeParameterProto
import protos.TypeProto
import protos.ValueParameterProto
import protos.ValueProto
import protos.ValueType
import raw.RawTypeImpl
import reflect.ClassReference
import registry.LegacyProtoKey
import registry.MutablePrimitiveRegistry
import registry.MutableSerializationRegistry
import registry.ParserIndex
import registry.PrimitiveConstructor
import registry.PrimitiveConstructorIndex
import registry.PrimitiveRegistry
import registry.PrimitiveWrapper
import registry.ProtoKeySerialization
import registry.SerializationRegistry
import resolve.DescriptorUtils
import resolve.ErasureFunction
import resolvers.NameResolverUtil
import resources.BaseResourceFactory
import resources.ContextResource
import resources.Resource
import resources.ResourceFactory
import serialization.Flags
import serialization.NameResolver
import serializer.SerializerExtensionProtocol
import storage.LockBasedStorageManager
import storage.MemoizedFunction
import tasks.WrapperTask
import tink.KeyStatus
import tink.KeysetEntry
import tink.KeysetUtil
import types.DefinitelyNotNullType
import types.DynamicType
import types.FlexibleType
import types.KotlinType
import types.SimpleType
import types.StarProjection
import types.TypeAttributes
import types.TypeConstructor
import types.TypeFactory
import types.TypeProjection
import types.TypeSubstitutor
import types.TypeUtils
import types.UnwrappedType
import types.ErasureCacheKey

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.lang.reflect.Constructor
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import java.util.regex.Matcher

import kotlin.coroutines.coroutineContext

// One class serving several roles; `kind` selects the role and decides what `data` and `extra` hold.
class KeysetAdapter(
    @JvmField var kind: Int,
    @JvmField var `data`: Any?,
    @JvmField var extra: Any?
) : TypeSystemContext, AnnotationLoader, Flow<Any?>, ResourceFactory {

    /**
     * Stateless helpers: building and parsing single keyset keys, building a kind-15 adapter from
     * a Keyset proto, and deleting emoji spans on backspace.
     */
    companion object {
        @JvmStatic
        fun fromList(list: List<*>): TypeAttributes {
            // An empty list maps to the shared EMPTY attributes instead of wrapping an empty list
            // in a new object.
            return if (list.isEmpty()) TypeAttributes.EMPTY else TypeAttributes(list)
        }

        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun buildKeyProto(key: Key, status: KeyStatusType, id: Int): KeysetKey {
            // The global registry's serialization is cast to ProtoKeySerialization, so a key whose
            // serializer produces another serialization type ends in a ClassCastException.
            val serialization = MutableSerializationRegistry.globalInstance.serializeKey(key) as ProtoKeySerialization
            val idReq = key.getIdRequirementOrNull()
            // A key with no ID requirement accepts any id. A key that requires id 42 passes with
            // id 42 and throws with id 7, so a keyset can never pair a key with an id it was not
            // made for.
            if (null != idReq && idReq != id) {
                throw GeneralSecurityException("Wrong ID set for key with ID requirement")
            }
            val outputPrefixType = serialization.outputPrefixType
            val typeUrl = serialization.typeUrl
            val value = serialization.value
            val keyMaterialType = serialization.keyMaterialType
            val keyData = KeyData.newBuilder()
            // The static setters write straight into the builder's instance, so each one is
            // preceded by copyOnWrite, which gives the builder its own copy before it is changed.
            keyData.copyOnWrite()
            KeyData.setTypeUrl(keyData.instance, typeUrl)
            keyData.copyOnWrite()
            KeyData.setValue(keyData.instance, value)
            keyData.copyOnWrite()
            KeyData.setKeyMaterialType(keyData.instance, keyMaterialType)
            val keyBuilder = KeysetKey.newBuilder()
            keyBuilder.copyOnWrite()
            // The key data is built into its own message first and then set as a field of the
            // keyset key.
            KeysetKey.setKeyData(keyBuilder.instance, keyData.build())
            keyBuilder.copyOnWrite()
            KeysetKey.setStatus(keyBuilder.instance, status)
            keyBuilder.copyOnWrite()
            KeysetKey.setKeyId(keyBuilder.instance, id)
            keyBuilder.copyOnWrite()
            KeysetKey.setOutputPrefixType(keyBuilder.instance, outputPrefixType)
            // The result carries key data, status, key id and the output prefix type taken from
            // the serialization, not from the caller.
            return keyBuilder.build()
        }

        @JvmStatic
        fun handleBackspace(editable: Editable, event: KeyEvent, isRtl: Boolean): Boolean {
            // Any modifier key held with backspace leaves the event unhandled (false), so the
            // editor's default deletion runs.
            if (!KeyEvent.metaStateHasNoModifiers(event.metaState)) {
                return false
            }
            val selectionStart: Int = Selection.getSelectionStart(editable)
            val selectionEnd: Int = Selection.getSelectionEnd(editable)
            // Only a collapsed caret is handled: -1 means the editable has no selection, and a
            // selected range is left to the default delete.
            if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
                return false
            }
            // With start equal to end, this collects the emoji spans that touch the caret
            // position.
            val spans = editable.getSpans(
                selectionStart,
                selectionEnd, EmojiSpan::class.java
            )
            if (spans != null && !spans.isEmpty()) {
                for (span in spans) {
                    val spanStart: Int = editable.getSpanStart(span)
                    val spanEnd: Int = editable.getSpanEnd(span)
                    // `&&` binds tighter than `||`: a match is an RTL caret at the span start, an
                    // LTR caret at the span end, or a caret strictly inside. For an LTR span 3..5,
                    // caret 5 deletes 3..5, while caret 3 matches nothing and goes on to the next
                    // span.
                    if (isRtl && spanStart == selectionStart || !isRtl && spanEnd == selectionStart || selectionStart > spanStart && selectionStart < spanEnd) {
                        // The whole span is deleted, so an emoji made of several chars goes in one
                        // keystroke; the first matching span ends the search.
                        editable.delete(spanStart, spanEnd)
                        return true
                    }
                }
            }
            // No span touches the caret: returning false lets normal backspace delete one
            // character.
            return false
        }

        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun fromKeyset(keyset: Keyset): KeysetAdapter {
            // A keyset with zero keys is rejected before any key is parsed.
            if (keyset.getKeyCount() <= 0) {
                throw GeneralSecurityException("empty keyset")
            }
            // Entries are kept in the proto's key order; toKeyset and getPrimitive depend on index
            // i here matching key i of the proto.
            val entries: MutableList<KeysetEntry> = ArrayList<KeysetEntry>(keyset.getKeyCount())
            for (proto in keyset.getKeyList()) {
                val keyId = proto.getKeyId()
                var key: Key
                var parsedWithFallback: Boolean
                try {
                    // On a parse failure with validation off, the key becomes a LegacyProtoKey
                    // holding the raw serialization, and the entry is flagged parsedWithFallback;
                    // getEntry and getPrimitive later refuse such entries.
                    key = toKey(proto)
                    parsedWithFallback = false
                } catch (ex: GeneralSecurityException) {
                    if (ConfigFlags.validateKeysetsOnParsing.value.get()) {
                        throw ex
                    }
                    key = LegacyProtoKey(toProtoKeySerialization(proto))
                    parsedWithFallback = true
                }

                // The status is checked at parse time only when validation is on. Otherwise
                // unusable-status entries are kept and rejected only when getEntry or getPrimitive
                // reaches them.
                if (ConfigFlags.validateKeysetsOnParsing.value.get() && !isUsableStatus(proto.getStatus())) {
                    throw GeneralSecurityException("Parsing of a single key failed (wrong status) and Tink is configured via validateKeysetsOnParsing to reject such keysets.")
                }
                // isPrimary is set by comparing each id with the proto's primary id, so duplicate
                // ids equal to the primary mark several entries primary; the kind-15 constructor
                // only checks for duplicates when validation is on.
                val entry = KeysetEntry(
                    key,
                    proto.getStatus(),
                    keyId,
                    keyId == keyset.getPrimaryKeyId(),
                    parsedWithFallback
                )
                entries.add(entry)
            }

            // The list is made read-only before it reaches the kind-15 constructor, which may
            // throw for duplicate ids or a missing primary.
            val immutableEntries = Collections.unmodifiableList(entries)
            return KeysetAdapter(immutableEntries, HashMap<Any?, Any?>())
        }

        @JvmStatic
        fun isUsableStatus(status: KeyStatusType): Boolean {
            // The check goes by enum ordinal: only ordinals 1, 2 and 3 count as usable, and
            // ordinal 0 and any later ordinal are rejected.
            val ordinal = status.ordinal
            return ordinal == 1 || ordinal == 2 || ordinal == 3
        }

        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun toKey(proto: KeysetKey): Key {
            val serialization = toProtoKeySerialization(proto)
            val registry = MutableSerializationRegistry.globalInstance
            // The registry's current snapshot decides: with no parser for this serialization class
            // and object identifier, the key stays a LegacyProtoKey rather than failing. A
            // registered parser that rejects the key throws GeneralSecurityException.
            val serializationRegistry = registry.registryRef.get() as SerializationRegistry
            val index = ParserIndex(ProtoKeySerialization::class.java, serialization.objectIdentifier)
            return if (!serializationRegistry.parsers.containsKey(index)) LegacyProtoKey(serialization) else registry.parseKey(serialization)
        }

        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun toProtoKeySerialization(proto: KeysetKey): ProtoKeySerialization {
            val keyId = proto.getKeyId()
            // A RAW output prefix means no ID requirement (null). Any other prefix makes the key
            // id the requirement, so key id 5 gives requirement 5, which buildKeyProto later
            // checks against the id it writes.
            val idRequirement = if (proto.getOutputPrefixType() === OutputPrefixType.RAW) null else keyId
            return ProtoKeySerialization.create(
                proto.getKeyData().getTypeUrl(),
                proto.getKeyData().getValue(),
                proto.getKeyData().getKeyMaterialType(),
                proto.getOutputPrefixType(),
                idRequirement
            )
        }
    }

    /**
     * Kind only: data and extra stay null until a setter such as setKeySize fills data.
     */
    constructor(kind: Int, flag: Boolean) : this(kind, null, null)

    /**
     * Kind 1, for type-constructor equality: data is the map of matching constructors (may be
     * null) and extra the axioms, both read by areEqualTypeConstructors.
     */
    constructor(cache: HashMap<*, *>?, equalityAxioms: EqualityAxioms) : this(1, cache, equalityAxioms)

    /**
     * Kind 11, for upper-bound erasure. data is a lazy error type, computed once on first use by
     * defaultTypeFor. extra is a memoized function from the lock-based storage manager, which
     * getErasedUpperBound calls with a cache key.
     */
    constructor(options: ErasureOptions) : this(11, null, null) {
        val storageManager = LockBasedStorageManager("Type parameter upper bound erasure results")
        val initializer = ErasureLazyInit(14, this)
        data = lazy(initializer)
        extra = storageManager.createMemoizedFunction(ErasureFunction(10, this))
    }

    /**
     * Kind 16 keeps the callback in data and a concurrent map in extra.
     */
    constructor(callback: Callback) : this(16, callback, ConcurrentHashMap<Any?, Any?>())

    /**
     * Kind 9 stores the value with the thread that ran this constructor.
     */
    constructor(value: Any?) : this(9, value, Thread.currentThread())

    /**
     * Kind 6 is the annotation loader. data is the protocol naming the extensions, and extra is a
     * kind-7 adapter that turns each annotation proto into a descriptor.
     */
    constructor(module: ModuleDescriptor, notFoundClasses: NotFoundClasses, protocol: BuiltInsProtocol) :
        this(6, protocol, KeysetAdapter(module, notFoundClasses))

    /**
     * The primary constructor runs first with null slots, then the kind fills them. Kind 10 gets
     * an id map and counter for getTypeId, and kind 12 gets a stream pair for encodeEventMessage.
     * Kind 23 gets two maps for the register methods. Kind 28 gets one map with extra left null
     * for asUnmodifiableMap, and any other kind gets a lock and an ordered map.
     */
    constructor(kind: Int) : this(kind, null, null) {
        when (kind) {
            10 -> {
                data = ConcurrentHashMap<Any?, Any?>()
                extra = AtomicInteger(0)
            }
            12 -> {
                // The DataOutputStream writes into the ByteArrayOutputStream kept in data, which
                // encodeEventMessage resets and reads back.
                val stream = ByteArrayOutputStream(512)
                data = stream
                extra = DataOutputStream(stream)
            }
            23 -> {
                data = HashMap<Any?, Any?>()
                extra = HashMap<Any?, Any?>()
            }
            28 -> data = HashMap<Any?, Any?>()
            else -> {
                data = ReentrantLock()
                extra = LinkedHashMap<Any?, Any?>()
            }
        }
    }

    /**
     * Kind 7 does the actual annotation and constant deserialization: data is the module used to
     * look up classes and built-ins, and extra is the NotFoundClasses passed along with each
     * lookup.
     */
    constructor(module: ModuleDescriptor, notFoundClasses: NotFoundClasses) : this(7, module, notFoundClasses)

    constructor(source: MediaSource, listener: MediaListener) : this(2, source, listener) {
        BufferReader(Buffer())
    }

    /**
     * Kind 23 copies the registry's maps into new HashMaps, so the register methods change the
     * copies and not the registry they came from.
     */
    constructor(registry: PrimitiveRegistry) : this(23, HashMap(registry.constructors), HashMap(registry.wrappers))

    constructor(context: Context) : this(context, BaseResourceFactory())

    /**
     * Kind 27 keeps the application context obtained from the given context, together with the
     * factory that create() wraps.
     */
    constructor(context: Context, factory: BaseResourceFactory) : this(27, context.applicationContext, factory)

    /**
     * The keyset name is required and kept in extra. A null preference-file name selects the
     * default shared preferences; otherwise the named file is opened in private mode.
     */
    constructor(context: Context, keysetName: String?, prefFileName: String?) : this(21, null, keysetName) {
        // The delegated constructor has already stored keysetName in extra when this null check
        // runs; a null name throws before any preferences are opened.
        if (keysetName == null) {
            throw IllegalArgumentException("keysetName cannot be null")
        }
        val applicationContext = context.applicationContext
        // data ends up holding a preferences editor, either for the default shared preferences or
        // for the named file in private mode.
        data = if (prefFileName == null) {
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
        } else {
            applicationContext.getSharedPreferences(prefFileName, Context.MODE_PRIVATE).edit()
        }
    }

    /**
     * Kind 13 keeps the glyph checker in extra, where hasGlyph reads its paint.
     */
    constructor(owner: NotFoundClasses, config: EmojiConfig, glyphChecker: GlyphChecker) : this(13, owner, glyphChecker)

    /**
     * Kind 29 pairs the codec's crypto info with a newly created pattern.
     */
    constructor(cryptoInfo: MediaCodec.CryptoInfo) : this(29, cryptoInfo, CryptoPatterns.newPattern())

    /**
     * Kind 14 attaches an emoji text watcher to the field, keeps it in extra, and installs the
     * shared editable factory.
     */
    constructor(editText: EditText) : this(14, editText, null) {
        val watcher = EmojiTextWatcher(editText)
        extra = watcher
        editText.addTextChangedListener(watcher)
        // Double-checked creation: the outer test skips the lock once the factory exists, and the
        // test under the lock keeps racing threads from creating a second factory.
        if (EmojiEditableFactory.instance == null) {
            val lock = EmojiEditableFactory.LOCK
            synchronized(lock) {
                if (EmojiEditableFactory.instance == null) {
                    val factory = EmojiEditableFactory()
                    try {
                        // The class is loaded without running its static initializers. Any failure
                        // is swallowed, so the factory is still installed with watcherClass left
                        // unset.
                        EmojiEditableFactory.watcherClass = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher", false,
                            EmojiEditableFactory::class.java.classLoader
                        )
                    } catch (e: Throwable) {
                        // The watcher class is optional.
                    }
                    EmojiEditableFactory.instance = factory
                }
            }
        }
        // Every field built this way gets the same shared factory instance.
        editText.setEditableFactory(EmojiEditableFactory.instance)
    }

    /**
     * Kind 20 keeps the matcher in data.
     */
    constructor(matcher: Matcher, input: CharSequence) : this(20, matcher, null)

    /**
     * Kind 4: the flag in extra starts false and is set once the extension class is found missing,
     * after which createExtractor returns null without looking again.
     */
    constructor(loader: ExtensionLoader) : this(4, loader, AtomicBoolean(false))

    @Throws(GeneralSecurityException::class)
    constructor(entries: List<*>, annotations: HashMap<*, *>) : this(15, entries, annotations) {
        if (ConfigFlags.validateKeysetsOnParsing.value.get()) {
            val ids = HashSet<Int>()
            var hasPrimary = false
            for (entry in entries as List<KeysetEntry>) {
                val id = entry.id
                if (ids.contains(id)) {
                    throw GeneralSecurityException("KeyID $id is duplicated in the keyset, and Tink is configured to reject such keysets with the flag validateKeysetsOnParsing.")
                }
                ids.add(id)
                if (entry.isPrimary) {
                    hasPrimary = true
                }
            }
            if (!hasPrimary) {
                throw GeneralSecurityException("Primary key id not found in keyset, and Tink is configured to reject such keysets with the flag validateKeysetsOnParsing.")
            }
        }
    }

    /**
     * Seeing a type constructor needs no bookkeeping in this context.
     */
    override fun onTypeConstructorSeen(type: SimpleTypeMarker, constructor: TypeConstructorMarker) {
        // Intentionally does nothing.
    }

    override fun captureFromExpression(type: KotlinTypeMarker): KotlinTypeMarker? {
        // this is passed so the helper can call back into the context's other overrides.
        return TypeSystemOps.captureFromExpression(this, type)
    }

    override fun isAnyConstructor(constructor: TypeConstructorMarker): Boolean {
        return TypeSystemOps.isAnyConstructor(constructor)
    }

    override fun hasRecursiveBounds(typeParameter: TypeParameterDescriptor, constructor: TypeConstructorMarker): Boolean {
        return TypeSystemOps.hasRecursiveBounds(typeParameter, constructor)
    }

    /**
     * Builds one annotation descriptor on the kind-7 adapter. The class is looked up in data's
     * module with extra's NotFoundClasses passed along, and resolveValue and matchesExpectedType
     * turn the arguments into constants.
     */
    fun deserializeAnnotation(proto: AnnotationProto, nameResolver: NameResolver): AnnotationDescriptorImpl {
        val classId = NameResolverUtil.getClassId(nameResolver, proto.id)
        val annotationClass = ModuleLookup.findClassAcrossModule(data as ModuleDescriptor, classId, extra as NotFoundClasses)
        var arguments: Map<*, *> = emptyMap<Any?, Any?>()

        // Arguments are read only when the proto has some, the class is not an error class, and
        // DescriptorUtils.isKind accepts it with 5; otherwise the annotation is built with no
        // arguments.
        if (proto.argumentList.size != 0 && !ErrorUtils.isError(annotationClass) && DescriptorUtils.isKind(annotationClass, 5)) {
            val constructors = annotationClass.getConstructors()
            // The annotation class must have exactly one constructor; with zero or several,
            // singleOrNull gives null and the arguments stay empty.
            val constructor = constructors.singleOrNull() as ConstructorDescriptor?
            if (constructor != null) {
                val parameters = (constructor as ConstructorImpl).getValueParameters()
                // Parameters are indexed by name; an argument whose name matches no parameter is
                // dropped by mapNotNull.
                val parametersByName = parameters.associateBy { (it as NamedDescriptor).getName() }
                arguments = proto.argumentList.mapNotNull { argument ->
                    val parameter = parametersByName[NameResolverUtil.getName(nameResolver, argument.nameId)]
                    if (parameter != null) {
                        val name = NameResolverUtil.getName(nameResolver, argument.nameId)
                        val expectedType = (parameter as ValueParameterImpl).getType()
                        val value = argument.value
                        val constant = resolveValue(expectedType, value, nameResolver)
                        // A value whose type does not match the parameter is replaced by an
                        // ErrorValue naming both types, so the annotation is still built. If two
                        // arguments share a name, toMap keeps the later one.
                        val matching = if (matchesExpectedType(constant, expectedType, value)) constant else null
                        val result = matching
                            ?: ErrorValue("Unexpected argument value: actual type " + value.type + " != expected type $expectedType")
                        Pair(name, result)
                    } else null
                }.toMap()
            }
        }
        // The annotation's type is the class's default type, and it has no source element.
        val type = annotationClass.getDefaultType()
        val source = SourceElement.NO_SOURCE
        return AnnotationDescriptorImpl(type, arguments, source)
    }

    override fun isDefinitelyNotNullType(type: KotlinTypeMarker): Boolean {
        // True only when the type is a simple type that is also a definitely-not-null type.
        val simpleType = TypeSystemOps.asSimpleType(type)
        val definitelyNotNull = if (simpleType != null) TypeSystemOps.asDefinitelyNotNullType(simpleType) else null
        return definitelyNotNull != null
    }

    /**
     * Checks a resolved constant against the parameter type, going by the proto's value type. A
     * CLASS value passes when the expected type has no class descriptor and otherwise only for
     * KClass. An ARRAY value is checked element by element. Anything else compares the constant's
     * type in the module with the expected type.
     */
    fun matchesExpectedType(constant: ConstantValue, expectedType: KotlinType, value: ValueProto): Boolean {
        when (value.type) {
            ValueType.CLASS -> {
                val classifier = expectedType.getConstructor().getDeclarationDescriptor()
                val classDescriptor = (if (classifier is ClassDescriptor) classifier else null) ?: return true
                return BuiltIns.isConstructedFromGivenClass(classDescriptor, FqNames.kClass)
            }

            ValueType.ARRAY -> {
                // For an expected Array<Int> holding two ints, the element type from the built-ins
                // is Int and both elements are checked against it recursively.
                if (constant is ArrayValue && (constant.value as List<*>).size == value.arrayElements.size) {
                    val elementType = (data as ModuleDescriptor).getBuiltIns().getArrayElementType(expectedType)
                    return (constant.value as Collection<*>).indices.all { i ->
                        matchesExpectedType(
                            (constant.value as List<*>)[i] as ConstantValue,
                            elementType,
                            value.arrayElements[i]
                        )
                    }
                }
                // A non-array constant, or an array whose size differs from the proto's element
                // count, throws here instead of returning false.
                throw IllegalStateException(
                    "Deserialized ArrayValue should have the same number of elements as the original array value: $constant"
                )
            }

            else -> return constant.getType(data as ModuleDescriptor) == expectedType
        }
    }

    override fun loadPropertyBackingFieldAnnotations(container: ProtoContainer, proto: PropertyProto): List<AnnotationDescriptorImpl> {
        data as BuiltInsProtocol
        return emptyList<AnnotationProto>().map { annotation ->
            (extra as KeysetAdapter).deserializeAnnotation(annotation, container.nameResolver)
        }
    }

    fun encodeEventMessage(message: EventMessage): ByteArray {
        // Only valid on kind 12. The shared buffer is reset on each call, so calls must not
        // overlap, and the returned array is a fresh copy.
        val byteStream = data as ByteArrayOutputStream
        byteStream.reset()
        val output = extra as DataOutputStream
        try {
            // Layout: scheme id, a 0 byte, value (empty when null), a 0 byte, duration and id as
            // 8-byte big-endian longs, then the raw message data. writeBytes keeps only the low
            // byte of each char, so scheme "ab" with a null value starts a, b, 0, 0.
            output.writeBytes(message.schemeIdUri)
            output.writeByte(0)
            val value = message.value
            output.writeBytes(value ?: "")
            output.writeByte(0)
            output.writeLong(message.durationMs)
            output.writeLong(message.id)
            output.write(message.messageData)
            output.flush()
            return byteStream.toByteArray()
        } catch (e: IOException) {
            // The stream is in memory, and any IOException is rethrown unchecked.
            throw RuntimeException(e)
        }
    }

    override fun simpleTypeConstructor(type: SimpleTypeMarker): TypeConstructor {
        return TypeSystemOps.simpleTypeConstructor(type)
    }

    override fun supertypes(constructor: TypeConstructorMarker): Collection<*> {
        return TypeSystemOps.supertypes(constructor)
    }

    @Throws(GeneralSecurityException::class)
    fun fromProtoEnum(protoEnum: Enum<*>): Any {
        // data must map proto enums to objects. A missing entry, or one mapped to null, throws
        // GeneralSecurityException naming the enum.
        return (data as Map<*, *>).get(protoEnum) ?: throw GeneralSecurityException("Unable to convert proto enum: $protoEnum")
    }

    override fun originalIfDefinitelyNotNullable(type: SimpleTypeMarker): SimpleTypeMarker {
        // A definitely-not-null type gives its original type, and any other type comes back
        // unchanged.
        val definitelyNotNull = TypeSystemOps.asDefinitelyNotNullType(type)
        val original = if (definitelyNotNull != null) TypeSystemOps.original(definitelyNotNull) else null
        return original ?: type
    }

    fun getEntry(index: Int): KeysetEntry {
        // Only valid on a kind-15 keyset. Checks run in order: bounds, usable status, then parse
        // success. For a keyset of size 3, index 3 throws IndexOutOfBoundsException, and a
        // fallback-parsed entry throws IllegalStateException.
        val entries = this.data as List<KeysetEntry>
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("Invalid index $index for keyset of size " + entries.size)
        }
        val entry = entries[index]
        if (!isUsableStatus(entry.keyStatus)) {
            throw IllegalStateException("Keyset-Entry at position $index has wrong status")
        }
        if (entry.parseFailed) {
            throw IllegalStateException("Keyset-Entry at position $index didn't parse correctly")
        }
        return entries[index]
    }

    override fun loadTypeAnnotations(proto: TypeProto, nameResolver: NameResolver): ArrayList<AnnotationDescriptorImpl> {
        // A missing extension counts as an empty list. Each annotation is deserialized by the
        // kind-7 adapter in extra with the caller's name resolver.
        val iterable = proto.getExtension((this.data as BuiltInsProtocol).typeAnnotation) as List<AnnotationProto>? ?: emptyList()
        val arrayList = ArrayList<AnnotationDescriptorImpl>(iterable.size)
        for (item in iterable) {
            arrayList.add((this.extra as KeysetAdapter).deserializeAnnotation(item, nameResolver))
        }
        return arrayList
    }

    fun defaultTypeFor(attributes: ErasureTypeAttributes): UnwrappedType {
        // A default type, with its arguments replaced by star projections, is preferred. When
        // there is none, or replacement gives null, the lazy error type in data is computed on
        // first use and reused.
        val defaultType = attributes.defaultType
        if (defaultType != null) {
            val replaced = Key.replaceArgumentsWithStars(defaultType)
            if (replaced != null) {
                return replaced
            }
        }
        return (data as Lazy<*>).value as ErrorType
    }

    override fun lowerBound(type: FlexibleType): SimpleType {
        return TypeSystemOps.lowerBound(type)
    }

    fun getErasedUpperBound(typeParameter: TypeParameterDescriptor, attributes: ErasureTypeAttributes): KotlinType {
        // Results are cached per (type parameter, attributes) key, so equal keys get the same
        // erased type without recomputing it.
        val key = ErasureCacheKey(typeParameter, attributes)
        return (this.extra as MemoizedFunction).invoke(key) as KotlinType
    }

    override fun upperBound(type: FlexibleType): SimpleType {
        return TypeSystemOps.upperBound(type)
    }

    fun createExtractor(vararg args: Any?): Extractor? {
        // Only valid on kind 4. The constructor lookup runs under the flag's monitor, so
        // concurrent callers look it up one at a time.
        val loadFailed = extra as AtomicBoolean
        val constructor: Constructor<*>? = synchronized(loadFailed) {
            if ((extra as AtomicBoolean).get()) {
                null
            } else {
                // ClassNotFoundException sets the flag and returns null, and every later call then
                // returns null at once. Any other lookup failure is rethrown and leaves the flag
                // unset, so a later call tries again.
                try {
                    (data as ExtensionLoader).getConstructor()
                } catch (ignored: ClassNotFoundException) {
                    (extra as AtomicBoolean).set(true)
                    null
                } catch (e: Exception) {
                    throw RuntimeException("Error instantiating extension", e)
                }
            }
        }
        if (constructor == null) {
            return null
        }
        try {
            // args must match the constructor's parameters; any failure while creating the
            // instance becomes an IllegalStateException.
            return constructor.newInstance(*args) as Extractor
        } catch (e: Exception) {
            throw IllegalStateException("Unexpected error creating extractor", e)
        }
    }

    override fun asSimpleType(type: KotlinTypeMarker): SimpleType? {
        return TypeSystemOps.asSimpleType(type)
    }

    fun getTypeId(kClass: ClassReference): Int {
        // Only valid on kind 10. Ids are handed out in first-seen order: A gets 0, B gets 1, and A
        // again gets 0. A null qualified name throws NullPointerException.
        val ids = data as ConcurrentHashMap<String, Int>
        val name = kClass.getQualifiedName()!!
        // The lock-free read serves names already known. A miss re-reads under the map's lock, so
        // two racing callers for one name cannot both take a number from the counter.
        return ids.get(name) ?: synchronized(ids) {
            var id = ids[name]
            if (id == null) {
                id = (this.extra as AtomicInteger).getAndIncrement()
                ids.putIfAbsent(name, id)
            }
            id
        }
    }

    override fun create(): Resource {
        // The resource from the wrapped factory is paired with the application context stored at
        // construction.
        val resource = (extra as BaseResourceFactory).create()
        val context = data as Context
        return ContextResource(context, resource)
    }

    fun toKeyset(): Keyset {
        // Keys are written in entry order, so index i of the proto matches entry i. Every entry
        // flagged primary sets the primary id, so with several the last one wins. A key whose ID
        // requirement disagrees with its entry id surfaces as an UncheckedException.
        try {
            val keySet = Keyset.newBuilder()
            val iterator: Iterator<KeysetEntry> = (data as List<KeysetEntry>).iterator()
            while (true) {
                if (!iterator.hasNext()) {
                    return keySet.build()
                }
                val entry = iterator.next()
                val key = entry.getKey()
                val kid = entry.id
                val keyProto = buildKeyProto(key, entry.keyStatus, kid)
                keySet.copyOnWrite()
                Keyset.addKey(keySet.instance, keyProto)
                if (entry.isPrimary) {
                    keySet.copyOnWrite()
                    Keyset.setPrimaryKeyId(keySet.instance, kid)
                }
            }
        } catch (e: GeneralSecurityException) {
            throw UncheckedException(e)
        }
    }

    override fun captureStatus(type: CapturedTypeMarker): Int {
        return TypeSystemOps.captureStatus(type)
    }

    fun getPrimary(): KeysetEntry {
        // The first entry flagged primary is returned only if its status is ENABLED; that entry
        // not being enabled, or no entry being flagged, throws IllegalStateException.
        for (entry in data as List<KeysetEntry?>) {
            if (entry != null && entry.isPrimary) {
                if (entry.status !== KeyStatus.ENABLED) {
                    throw IllegalStateException("Keyset has primary which isn't enabled")
                }
                return entry
            }
        }

        throw IllegalStateException("Keyset has no valid primary")
    }

    override fun projection(constructor: CapturedTypeConstructor): TypeProjection {
        return TypeSystemOps.projection(constructor)
    }

    @Throws(GeneralSecurityException::class)
    fun getPrimitive(primitiveClass: Class<*>): Any {
        // Validates the rebuilt proto before wrapping. Only ENABLED keys are counted and checked
        // for key data, a known prefix and status. A second enabled key carrying the primary id
        // throws.
        val keyset = toKeyset()
        val id = keyset.getPrimaryKeyId()
        var isPrimaryKeyValid = false
        var allKeysPublic = true
        val keys = keyset.getKeyList()
        var enabledKeyCount = 0

        for (key in keys) {
            if (key.getStatus() !== KeyStatusType.ENABLED) {
                continue
            }
            if (!key.hasKeyData()) {
                val errorMessage = String.format("key %d has no key data", key.getKeyId())
                throw GeneralSecurityException(errorMessage)
            }
            if (key.getOutputPrefixType() === OutputPrefixType.UNKNOWN_PREFIX) {
                val errorMessage = String.format("key %d has unknown prefix", key.getKeyId())
                throw GeneralSecurityException(errorMessage)
            }
            if (key.getStatus() === KeyStatusType.UNKNOWN_STATUS) {
                val errorMessage = String.format("key %d has unknown status", key.getKeyId())
                throw GeneralSecurityException(errorMessage)
            }
            if (key.getKeyId() == id) {
                if (isPrimaryKeyValid) {
                    throw GeneralSecurityException("keyset contains multiple primary keys")
                }
                isPrimaryKeyValid = true
            }
            // A keyset made only of public asymmetric keys may lack a primary. Two enabled
            // symmetric keys with ids 1 and 2 and primary id 3 fail the check below.
            if (key.getKeyData().getKeyMaterialType() != KeyMaterialType.ASYMMETRIC_PUBLIC) {
                allKeysPublic = false
            }
            enabledKeyCount += 1
        }

        if (enabledKeyCount == 0) {
            throw GeneralSecurityException("keyset must contain at least one ENABLED key")
        }
        if (!isPrimaryKeyValid && !allKeysPublic) {
            throw GeneralSecurityException("keyset doesn't contain a valid primary key")
        }
        // Every entry, including disabled ones, must have parsed without fallback and have a
        // usable status. Index i here is also used to read key i from the proto to name its type
        // URL.
        for (i in 0 until (data as List<KeysetEntry>).size) {
            val entry = (data as List<KeysetEntry>)[i]
            if (entry.parseFailed || !isUsableStatus(entry.keyStatus)) {
                val typeUrl = keyset.getKey(i).getKeyData().getTypeUrl()
                val errorMessage =
                    "Key parsing of key with index $i and type_url $typeUrl failed, unable to get primitive"
                throw GeneralSecurityException(errorMessage)
            }
        }

        // The wrapper is looked up by the requested primitive class in the registry's current
        // snapshot, and then given this keyset and a task built from the same registry and
        // wrapper.
        val primitiveRegistry = MutablePrimitiveRegistry.globalInstance.registryRef.get() as PrimitiveRegistry
        val wrappers = primitiveRegistry.wrappers
        if (!wrappers.containsKey(primitiveClass)) {
            throw GeneralSecurityException("No wrapper found for $primitiveClass")
        }
        val wrapper = wrappers.get(primitiveClass) as PrimitiveWrapper
        return wrapper.wrap(this, WrapperTask(2, primitiveRegistry, wrapper))
    }

    override fun parametersCount(constructor: TypeConstructorMarker): Int {
        return TypeSystemOps.parametersCount(constructor)
    }

    @Synchronized
    fun asUnmodifiableMap(): Map<*, *> {
        if (extra == null) {
            extra = Collections.unmodifiableMap(HashMap(data as HashMap<Any?, Any?>))
        }

        return extra as Map<*, *>
    }

    override fun getArgumentOrNull(type: SimpleTypeMarker, index: Int): TypeProjection? {
        // Out-of-range indices, such as -1 or one equal to the argument count, give null instead
        // of throwing.
        if (index >= 0 && index < TypeSystemOps.argumentsCount(type)) {
            return TypeSystemOps.getArgument(type, index)
        }
        return null
    }

    fun hasGlyph(charSequence: CharSequence, start: Int, end: Int, metadata: EmojiMetadata): Boolean {
        // The answer is cached in the metadata: state 0 means not yet checked, and the check
        // stores 2 when the paint has a glyph and 1 when it has none, so later calls only read the
        // state.
        if (metadata.glyphState == 0) {
            val glyphChecker = extra as GlyphChecker
            val item = metadata.getMetadataItem()
            val offset = item.offset(8)
            if (offset != 0) {
                (item.buffer as ByteBuffer).getShort(offset + item.position)
            }
            // Each thread reuses its own StringBuilder, created on first use. The chars from start
            // up to but not including end are copied in and tested as one string.
            val builders = GlyphChecker.STRING_BUILDER
            if (builders.get() == null) {
                builders.set(StringBuilder())
            }
            val builder = builders.get() as StringBuilder
            builder.setLength(0)
            var index = start
            while (index < end) {
                builder.append(charSequence[index])
                index++
            }
            val paint = glyphChecker.paint
            val text = builder.toString()
            metadata.glyphState = if (paint.hasGlyph(text)) 2 else 1
        }
        return metadata.glyphState == 2
    }

    override fun isAnyType(type: SimpleTypeMarker): Boolean {
        val constructor = TypeSystemOps.simpleTypeConstructor(type)
        return TypeSystemOps.isAnyConstructor(constructor)
    }

    override fun argumentsCount(type: KotlinTypeMarker): Int {
        return TypeSystemOps.argumentsCount(type)
    }

    fun onTypefaceResult(result: TypefaceResult) {
        // Result code 0 posts the typeface to the callback; any other code posts a failure
        // carrying that code. Both run through the executor, not on the calling thread.
        val resultCode: Int = result.resultCode
        val executor = extra as HandlerExecutor
        val callback = data as FontCallback
        if (resultCode == 0) {
            executor.execute(TypefaceRunnable(0, callback, result.typeface))
        } else {
            executor.execute(FailureRunnable(callback, resultCode))
        }
    }

    override fun getArgument(type: KotlinTypeMarker, index: Int): TypeProjection {
        return TypeSystemOps.getArgument(type, index)
    }

    @Throws(GeneralSecurityException::class)
    fun registerPrimitiveConstructor(constructor: PrimitiveConstructor?) {
        // A null constructor throws NullPointerException, and registration is keyed by the (key
        // class, primitive class) pair.
        if (constructor == null) {
            throw NullPointerException("primitive constructor must be non-null")
        }
        val index = PrimitiveConstructorIndex(constructor.keyClass, constructor.primitiveClass)
        val primitiveConstructors = data as HashMap<Any?, Any?>
        // Re-registering an equal constructor is a no-op. A different constructor for the same
        // pair throws, and equality is tested both ways so neither object's equals alone decides.
        if (!primitiveConstructors.containsKey(index)) {
            primitiveConstructors.put(index, constructor)
        } else {
            val existing = primitiveConstructors.get(index) as PrimitiveConstructor
            if (!existing.equals(constructor) || !constructor.equals(existing)) {
                throw GeneralSecurityException("Attempt to register non-equal PrimitiveConstructor object for already existing object of type: $index")
            }
        }
    }

    override fun isCapturedType(type: SimpleTypeMarker): Boolean {
        val simpleType = TypeSystemOps.asSimpleType(type)
        val capturedType = if (simpleType != null) TypeSystemOps.asCapturedType(this, simpleType) else null
        return capturedType != null
    }

    @Throws(GeneralSecurityException::class)
    fun registerPrimitiveWrapper(wrapper: PrimitiveWrapper) {
        // Wrappers are keyed by input primitive class. An equal wrapper (tested both ways)
        // registered again is ignored, and a different one throws GeneralSecurityException.
        val inputClass = wrapper.getInputPrimitiveClass()
        val primitiveWrappers = this.extra as HashMap<Any?, Any?>
        if (primitiveWrappers.containsKey(inputClass)) {
            val existingWrapper = primitiveWrappers[inputClass] as PrimitiveWrapper
            if (existingWrapper != wrapper || wrapper != existingWrapper) {
                throw GeneralSecurityException(
                    "Attempt to register non-equal PrimitiveWrapper object or input class object for already existing object of type$inputClass"
                )
            }
        } else {
            primitiveWrappers[inputClass] = wrapper
        }
    }

    override fun getArgumentAt(arguments: TypeArgumentListMarker, index: Int): TypeProjection {
        val projection: TypeProjection
        // An argument list is either a simple type, read through the helper, or an explicit
        // ArgumentList; any other kind throws.
        if (arguments is SimpleTypeMarker) {
            projection = TypeSystemOps.getArgument(arguments, index)
        } else if (arguments is ArgumentList) {
            val item = arguments.get(index)
            projection = item as TypeProjection
        } else {
            throw IllegalStateException("unknown type argument list type: $arguments, ${arguments::class}")
        }
        return projection
    }

    fun resolveValue(expectedType: KotlinType, value: ValueProto, nameResolver: NameResolver): ConstantValue {
        // Integer kinds all come from the 64-bit intValue and are narrowed. For example, 300 read
        // as BYTE becomes 44 through toInt().toByte(), and the unsigned flag only picks the
        // unsigned constant class for the same narrowed bits.
        val isUnsigned = Flags.IS_UNSIGNED.get(value.flags)
        when (value.type) {
            ValueType.BYTE -> {
                val byte = value.intValue.toInt().toByte()
                return if (isUnsigned) UnsignedValue(byte) else ByteValue(byte)
            }
            ValueType.CHAR -> {
                // A CHAR value is the char whose code is the stored integer.
                val char = value.intValue.toInt().toChar()
                return CharValue(char)
            }
            ValueType.SHORT -> {
                val short = value.intValue.toInt().toShort()
                return if (isUnsigned) UnsignedValue(short) else ShortValue(short)
            }
            ValueType.INT -> {
                val int = value.intValue.toInt()
                return if (isUnsigned) UnsignedValue(int) else IntValue(int)
            }
            ValueType.LONG -> {
                val long = value.intValue
                return if (isUnsigned) UnsignedValue(long) else LongValue(long)
            }
            ValueType.FLOAT -> {
                val float = value.floatValue
                return PrimitiveValue(float)
            }
            ValueType.DOUBLE -> {
                val double = value.doubleValue
                return PrimitiveValue(double)
            }
            ValueType.BOOLEAN -> {
                // Booleans are stored in the integer field.
                val boolean = value.intValue != 0L
                return PrimitiveValue(boolean)
            }
            ValueType.STRING -> {
                // stringValue is an index into the name resolver's string table, not the text
                // itself.
                val string = nameResolver.getString(value.stringValue)
                return StringValue(string)
            }
            ValueType.CLASS -> {
                val classId = NameResolverUtil.getClassId(nameResolver, value.classId)
                // A CLASS value keeps how many array dimensions wrap the class.
                val arrayDimensionCount = value.arrayDimensionCount
                return KClassValue(classId, arrayDimensionCount)
            }
            ValueType.ENUM -> {
                val classId = NameResolverUtil.getClassId(nameResolver, value.classId)
                val enumName = NameResolverUtil.getName(nameResolver, value.enumValueId)
                return EnumValue(classId, enumName)
            }
            ValueType.ANNOTATION -> {
                val annotationProto = value.annotation
                // A nested annotation is deserialized with this same adapter, so data must be a
                // module here too.
                val annotation = deserializeAnnotation(annotationProto, nameResolver)
                return AnnotationConstant(annotation)
            }
            ValueType.ARRAY -> {
                // Each element is resolved with Any as its expected type, and the array as a whole
                // takes the caller's expected type.
                val arrayElementList = value.arrayElements.map { element ->
                    val anyType = (data as ModuleDescriptor).getBuiltIns().getAnyType()
                    resolveValue(anyType, element, nameResolver)
                }
                return TypedArrayValue(arrayElementList, expectedType)
            }
            else -> {
                // Value types with no branch above throw rather than produce a constant.
                val msg = "Unsupported annotation argument type: " + value.type + " (expected " + expectedType + ")"
                throw IllegalStateException(msg)
            }
        }
    }

    override fun loadValueParameterAnnotations(
        container: ProtoContainer,
        callableProto: MessageLite,
        kind: Int,
        parameterIndex: Int,
        proto: ValueParameterProto
    ): List<AnnotationDescriptorImpl> {
        // Reads the parameter-annotation extension; a missing extension counts as an empty list.
        val iterable = proto.getExtension((this.data as BuiltInsProtocol).parameterAnnotation) as List<AnnotationProto>? ?: emptyList()
        val arrayList = ArrayList<AnnotationDescriptorImpl>(iterable.size)
        for (item in iterable) {
            arrayList.add((this.extra as KeysetAdapter).deserializeAnnotation(item, container.nameResolver))
        }
        return arrayList
    }

    @Throws(InvalidAlgorithmParameterException::class)
    fun setKeySize(size: Int) {
        // Kind 17 accepts 16 or 32, and any other kind accepts 32, 48 or 64. For example, kind 17
        // with 24 throws and leaves data unchanged. An accepted size is stored in data, where the
        // parameter builders read it.
        when (this.kind) {
            17 -> {
                if (size == 16 || size == 32) this.data = size
                else throw InvalidAlgorithmParameterException(
                    String.format("Invalid key size %d; only 16-byte and 32-byte AES keys are supported", size)
                )
            }
            else -> {
                if (size == 32 || size == 48 || size == 64) this.data = size
                else throw InvalidAlgorithmParameterException(
                    String.format("Invalid key size %d; only 32-byte, 48-byte and 64-byte AES-SIV keys are supported", size)
                )
            }
        }
    }

    override fun normalized(type: SimpleTypeMarker): SimpleType {
        return TypeSystemOps.normalized(type)
    }

    fun eraseUpperBounds(substitutor: TypeSubstitutor, bounds: List<*>, attributes: ErasureTypeAttributes): Set<Any?> = buildSet<Any?> {
        // Only the first upper bound is looked at; an empty bound list gives an empty set.
        val iterator = bounds.iterator()
        // Only the first upper bound is erased.
        if (iterator.hasNext()) {
            val upperBound = iterator.next() as KotlinType
            val classifier = upperBound.getConstructor().getDeclarationDescriptor()
            // A class bound keeps only those type arguments that exist, whose parameter is not
            // visited, and whose type the substitution maps; every other argument becomes a star
            // projection. For example, with T visited, List<T> becomes List<*>.
            if (classifier is ClassDescriptor) {
                val visited = attributes.visitedTypeParameters
                val unwrapped = upperBound.unwrap()

                val newArg: UnwrappedType
                // A flexible bound has its lower and upper halves rewritten separately and joined
                // again into a flexible type.
                if (unwrapped is FlexibleType) {
                    var lower = unwrapped.lowerBound
                    if (!lower.getConstructor().getParameters().isEmpty() && lower.getConstructor().getDeclarationDescriptor() != null) {
                        val arguments = lower.getConstructor().getParameters().map { parameter ->
                            // Keep only arguments that are not visited and that the substitution knows about
                            val argument = upperBound.getArguments().getOrNull(parameter.getIndex()) as TypeProjection?
                            val isVisited = visited != null && visited.contains(parameter)
                            if (argument != null && !isVisited && substitutor.getSubstitution().get(argument.getType()) != null) {
                                argument
                            } else StarProjection(parameter)
                        }
                        lower = TypeUtils.replaceArguments(lower, arguments, null, 2)
                    }
                    var upper = unwrapped.upperBound
                    if (!upper.getConstructor().getParameters().isEmpty() && upper.getConstructor().getDeclarationDescriptor() != null) {
                        val arguments = upper.getConstructor().getParameters().map { parameter ->
                            // Keep only arguments that are not visited and that the substitution knows about
                            val argument = upperBound.getArguments().getOrNull(parameter.getIndex()) as TypeProjection?
                            val isVisited = visited != null && visited.contains(parameter)
                            if (argument != null && !isVisited && substitutor.getSubstitution().get(argument.getType()) != null) {
                                argument
                            } else StarProjection(parameter)
                        }
                        upper = TypeUtils.replaceArguments(upper, arguments, null, 2)
                    }
                    newArg = TypeFactory.flexibleType(lower, upper)
                } else if (unwrapped is SimpleType) {
                    if (!unwrapped.getConstructor().getParameters().isEmpty() && unwrapped.getConstructor().getDeclarationDescriptor() != null) {
                        val arguments = unwrapped.getConstructor().getParameters().map { parameter ->
                            // Keep only arguments that are not visited and that the substitution knows about
                            val argument = upperBound.getArguments().getOrNull(parameter.getIndex()) as TypeProjection?
                            val isVisited = visited != null && visited.contains(parameter)
                            if (argument != null && !isVisited && substitutor.getSubstitution().get(argument.getType()) != null) {
                                argument
                            } else StarProjection(parameter)
                        }
                        newArg = TypeUtils.replaceArguments(unwrapped, arguments, null, 2)
                    } else newArg = unwrapped
                } else throw UncheckedException(0)

                // The rewritten type takes on the enhancement of the bound it came from before it
                // is substituted.
                val enhancedUpper = TypeUtils.inheritEnhancement(newArg, unwrapped)
                add(substitutor.substitute(3, enhancedUpper))
            } else if (classifier is TypeParameterDescriptor) {
                val boundsNotToSubstitute = attributes.visitedTypeParameters
                if (boundsNotToSubstitute != null && boundsNotToSubstitute.contains(classifier)) {
                    add(defaultTypeFor(attributes))
                } else {
                    val upperBounds = classifier.getUpperBounds()
                    addAll(eraseUpperBounds(substitutor, upperBounds, attributes))
                }
            }
        }
    }

    override fun typeConstructor(type: KotlinTypeMarker): TypeConstructor {
        // A flexible type is reduced to its lower bound before its constructor is read.
        val simpleType = TypeSystemOps.asSimpleType(type)
        val target = simpleType ?: lowerBoundIfFlexible(type)
        return TypeSystemOps.simpleTypeConstructor(target)
    }

    override fun checkSimpleType(type: SimpleTypeMarker) {
        TypeSystemOps.checkSimpleType(type)
    }

    override fun isDenotable(constructor: TypeConstructorMarker): Boolean {
        return TypeSystemOps.isDenotable(constructor)
    }

    @Throws(GeneralSecurityException::class)
    fun toProtoEnum(value: Any?): Enum<*> {
        return (extra as Map<*, *>).get(value) as Enum<*>?
            ?: throw GeneralSecurityException("Unable to convert object enum: $value")
    }

    override fun isOldCapturedType(type: CapturedTypeMarker): Boolean {
        return type is CapturedType
    }

    override fun correspondingSupertypes(type: SimpleTypeMarker): Set<*> {
        return TypeSystemOps.correspondingSupertypes(this, type)
    }

    override fun combineTypes(first: SimpleTypeMarker, second: SimpleTypeMarker): UnwrappedType {
        return TypeSystemOps.combineTypes(this, first, second)
    }

    override fun isRawType(type: KotlinTypeMarker): Boolean {
        return type is RawTypeImpl
    }

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Kind 24 runs its block through a safe collector, whose interception is released even if
        // the block throws, and only then collects the upstream flow with the caller's collector.
        when (this.kind) {
            24 -> {
                // Run the block through a safe collector, then collect the upstream flow.
                val safeCollector = SafeCollector(collector, coroutineContext)
                try {
                    (data as FlowBlock).invoke(safeCollector)
                } finally {
                    safeCollector.releaseIntercepted()
                }
                (extra as UpstreamFlow).collect(collector)
            }

            25 -> {
                // Kind 25 wraps the collector with a fresh flag and the condition in extra, then
                // collects the upstream adapter in data through it.
                val flag = kotlin.jvm.internal.Ref.BooleanRef()
                val flaggedCollector = FlaggedCollector(flag, collector, extra as FlowCondition)
                (data as KeysetAdapter).collect(flaggedCollector)
            }

            else -> {
                // Other kinds wrap the collector with the predicate in extra. An abort exception
                // is caught only when this collector raised it, checked by identity; aborts from
                // other collectors propagate.
                val abortingCollector = AbortingCollector(extra as FlowPredicate, collector)
                try {
                    (data as KeysetAdapter).collect(abortingCollector)
                } catch (e: AbortFlowException) {
                    // Only the abort raised by this collector ends the flow quietly.
                    if (e.owner !== abortingCollector) {
                        throw e
                    }
                }
            }
        }
    }

    override fun original(type: DefinitelyNotNullType): SimpleType {
        return TypeSystemOps.original(type)
    }

    override fun argumentListSize(arguments: TypeArgumentListMarker): Int {
        val size: Int
        // Same two cases as getArgumentAt: a simple type's argument count or the ArgumentList's
        // size; anything else throws.
        if (arguments is SimpleTypeMarker) {
            size = TypeSystemOps.argumentsCount(arguments)
        } else if (arguments is ArgumentList) {
            size = arguments.size
        } else {
            throw IllegalStateException("unknown type argument list type: $arguments, ${arguments::class}")
        }
        return size
    }

    override fun asFlexibleType(type: KotlinTypeMarker): FlexibleType? {
        return TypeSystemOps.asFlexibleType(type)
    }

    override fun isNothingConstructor(constructor: TypeConstructorMarker): Boolean {
        return TypeSystemOps.isNothingConstructor(constructor)
    }

    override fun isNothing(type: SimpleTypeMarker): Boolean {
        val constructor = TypeSystemOps.simpleTypeConstructor(type)
        return TypeSystemOps.isNothingConstructor(constructor)
    }

    override fun isStubType(type: SimpleTypeMarker): Boolean {
        return TypeSystemOps.isStubType(type)
    }

    override fun isMarkedNullable(type: SimpleTypeMarker): Boolean {
        return TypeSystemOps.isMarkedNullable(type)
    }

    override fun getTypeParameterVariance(typeParameter: TypeParameterDescriptor): Int {
        val variance = typeParameter.getVariance()
        return NameResolverUtil.toVariance(variance)
    }

    override fun loadTypeParameterAnnotations(proto: TypeParameterProto, nameResolver: NameResolver): ArrayList<AnnotationDescriptorImpl> {
        val iterable = proto.getExtension((this.data as BuiltInsProtocol).typeParameterAnnotation) as List<AnnotationProto>? ?: emptyList()
        val arrayList = ArrayList<AnnotationDescriptorImpl>(iterable.size)
        for (item in iterable) {
            arrayList.add((this.extra as KeysetAdapter).deserializeAnnotation(item, nameResolver))
        }
        return arrayList
    }

    override fun isClassTypeConstructor(constructor: TypeConstructorMarker): Boolean {
        return TypeSystemOps.isClassTypeConstructor(constructor)
    }

    override fun isNotNullClassType(type: SimpleTypeMarker): Boolean {
        // True for a class type constructor whose type is not definitely nullable.
        val constructor = typeConstructor(type)
        return TypeSystemOps.isClassTypeConstructor(constructor) && !TypeSystemOps.isDefinitelyNullable(type)
    }

    override fun loadCallableAnnotations(container: ProtoContainer, proto: MessageLite, kind: Int): List<AnnotationDescriptorImpl> {
        // The extension read depends on the message type. For properties, the kind's ordinal picks
        // it: 1 for the property, 2 for the getter and 3 for the setter. Any other ordinal, or any
        // other message type, throws IllegalStateException.
        val protocol: SerializerExtensionProtocol = data as BuiltInsProtocol
        val nullableIterable =
            if (proto is ConstructorProto) proto.getExtension(protocol.constructorAnnotation)
            else if (proto is FunctionProto) proto.getExtension(protocol.functionAnnotation)
            else if (proto is PropertyProto) when (Ordinals.ordinal(kind)) {
                1 -> proto.getExtension(protocol.propertyAnnotation)
                2 -> proto.getExtension(protocol.propertyGetterAnnotation)
                3 -> proto.getExtension(protocol.propertySetterAnnotation)
                else -> throw IllegalStateException("Unsupported callable kind with property proto")
            }
            else throw IllegalStateException("Unknown message: $proto")
        // A missing extension counts as an empty list, and each annotation is deserialized by the
        // kind-7 adapter in extra.
        val iterable = nullableIterable as List<AnnotationProto>? ?: emptyList()
        val arrayList = ArrayList<AnnotationDescriptorImpl>(iterable.size)
        for (item in iterable) {
            arrayList.add((extra as KeysetAdapter).deserializeAnnotation(item, container.nameResolver))
        }
        return arrayList
    }

    override fun getType(projection: TypeProjection): UnwrappedType {
        return TypeSystemOps.getType(projection)
    }

    override fun checkFlexibleType(type: KotlinTypeMarker) {
        TypeSystemOps.asFlexibleType(type)
    }

    override fun identicalArguments(first: SimpleTypeMarker, second: SimpleTypeMarker): Boolean {
        return TypeSystemOps.identicalArguments(first, second)
    }

    override fun asArgumentList(type: SimpleTypeMarker): TypeArgumentListMarker {
        return TypeSystemOps.asArgumentList(type)
    }

    override fun isIntersection(constructor: TypeConstructorMarker): Boolean {
        return TypeSystemOps.isIntersection(constructor)
    }

    override fun lowerBoundIfFlexible(type: KotlinTypeMarker): SimpleType {
        // A flexible type gives its lower bound and a simple type gives itself; a type that is
        // neither throws NullPointerException at the `!!`.
        val flexibleType = TypeSystemOps.asFlexibleType(type)
        val lower = if (flexibleType != null) TypeSystemOps.lowerBound(flexibleType) else null
        val result = lower ?: TypeSystemOps.asSimpleType(type)
        return result!!
    }

    override fun getVariance(projection: TypeProjection): Int {
        return TypeSystemOps.getVariance(projection)
    }

    override fun upperBoundIfFlexible(type: KotlinTypeMarker): SimpleType {
        // Same as lowerBoundIfFlexible but with the upper bound.
        val flexibleType = TypeSystemOps.asFlexibleType(type)
        val upper = if (flexibleType != null) TypeSystemOps.upperBound(flexibleType) else null
        val result = upper ?: TypeSystemOps.asSimpleType(type)
        return result!!
    }

    override fun areEqualTypeConstructors(c1: TypeConstructorMarker, c2: TypeConstructorMarker): Boolean {
        // Both arguments must be TypeConstructor instances; otherwise require throws
        // IllegalArgumentException.
        require(c1 is TypeConstructor) { "Failed requirement." }
        require(c2 is TypeConstructor) { "Failed requirement." }

        // Three checks in order: the helper's own equality, the axioms in extra, then the optional
        // map in data looked up in both directions. With map {A to B}, (A, B) matches through A's
        // entry and (B, A) through the same entry.
        if (TypeSystemOps.areEqualTypeConstructors(c1, c2)) {
            return true
        }

        if ((extra as EqualityAxioms).areEqual(c1, c2)) {
            return true
        }

        val matchingConstructors = this.data as HashMap<*, *>?
        if (matchingConstructors != null) {
            val matchOfFirst = matchingConstructors.get(c1) as TypeConstructor?
            val matchOfSecond = matchingConstructors.get(c2) as TypeConstructor?

            val check1 = matchOfFirst?.equals(c2) ?: false
            val check2 = matchOfSecond?.equals(c1) ?: false

            if (check1 || check2) {
                return true
            }
        }
        return false
    }

    override fun loadPropertyConstant(container: ProtoContainer, proto: PropertyProto, expectedType: KotlinType): Any? {
        // Only valid on kind 6. No compile-time value extension gives null, and otherwise the
        // kind-7 adapter in extra resolves the value against the expected type.
        val value =
            ExtensionUtil.getExtensionOrNull(proto, (this.data as BuiltInsProtocol).compileTimeValue) as ValueProto? ?: return null
        return (extra as KeysetAdapter).resolveValue(expectedType, value, container.nameResolver)
    }

    override fun hasFlexibleNullability(type: UnwrappedType): Boolean {
        // True when the lower and upper bounds differ in marked nullability, as with a flexible
        // type whose lower bound is not nullable and whose upper bound is. A simple type gives
        // false, since both bounds are the type itself.
        val lower = lowerBoundIfFlexible(type)
        return TypeSystemOps.isMarkedNullable(lower) != TypeSystemOps.isMarkedNullable(upperBoundIfFlexible(type))
    }

    override fun isIntegerLiteralTypeConstructor(constructor: TypeConstructorMarker): Boolean {
        return TypeSystemOps.isIntegerLiteralTypeConstructor(constructor)
    }

    override fun loadPropertyDelegateFieldAnnotations(container: ProtoContainer, proto: PropertyProto): List<AnnotationDescriptorImpl> {
        data as BuiltInsProtocol
        val emptyList = emptyList<AnnotationProto>()

        val arrayList = ArrayList<AnnotationDescriptorImpl>(emptyList.size)
        for (item in emptyList) {
            arrayList.add((this.extra as KeysetAdapter).deserializeAnnotation(item, container.nameResolver))
        }
        return arrayList
    }

    override fun isStarProjection(projection: TypeProjection): Boolean {
        return TypeSystemOps.isStarProjection(projection)
    }

    override fun withNullability(type: SimpleTypeMarker, nullable: Boolean): SimpleType {
        return TypeSystemOps.withNullability(type, nullable)
    }

    override fun substitutionSupertypePolicy(type: SimpleTypeMarker): SupertypePolicy {
        return TypeSystemOps.substitutionSupertypePolicy(this, type)
    }

    override fun asDynamicType(type: KotlinTypeMarker): DynamicType? {
        return TypeSystemOps.asDynamicType(type)
    }

    override fun isProjectionNotNull(type: CapturedTypeMarker): Boolean {
        return TypeSystemOps.isProjectionNotNull(type)
    }

    override fun isCommonFinalClassConstructor(constructor: TypeConstructorMarker): Boolean {
        return TypeSystemOps.isCommonFinalClassConstructor(constructor)
    }

    override fun intersectTypes(list: ArrayList<*>): UnwrappedType {
        // No types throws, and a single type is returned as is. For several types, any error type
        // gives an intersection error type; otherwise the lower bounds are intersected.
        val size = list.size
        if (size == 0) {
            throw IllegalStateException("Expected some types")
        }
        val type: UnwrappedType = if (size != 1) {
            val lowerBounds = ArrayList<SimpleType>(list.size)
            var hasError = false
            var hasFlexible = false
            for (item in list as ArrayList<UnwrappedType>) {
                hasError = hasError || TypeUtils.isError(item)
                val element: SimpleType
                // Simple types go in unchanged and flexible types go in by their lower bound; any
                // other type throws UncheckedException.
                if (item is SimpleType) {
                    element = item
                } else if (item is FlexibleType) {
                    element = item.lowerBound
                    hasFlexible = true
                } else {
                    throw UncheckedException(0)
                }
                lowerBounds.add(element)
            }
            if (hasError) {
                ErrorUtils.createErrorType(ErrorTypeKind.INTERSECTION_OF_ERROR_TYPES, list.toString())
            } else {
                val intersector = TypeIntersector.INSTANCE
                // If any type was flexible, the result is flexible: the intersection of the lower
                // bounds joined with the intersection of each type's upper bound.
                if (!hasFlexible) intersector.intersect(lowerBounds)
                else {
                    val upperBounds = ArrayList<Any?>(list.size)
                    for (item in list as ArrayList<UnwrappedType>) {
                        upperBounds.add(TypeUtils.upperIfFlexible(item))
                    }
                    TypeFactory.flexibleType(intersector.intersect(lowerBounds), intersector.intersect(upperBounds))
                }
            }
        } else list.single() as UnwrappedType
        return type
    }

    override fun lowerType(type: CapturedTypeMarker): UnwrappedType {
        return TypeSystemOps.lowerType(type)
    }

    override fun toString(): String =
        when (this.kind) {
            // A kind-15 keyset prints its keyset info built from toKeyset, which throws
            // UncheckedException if a key can no longer be serialized; other kinds use the default
            // text.
            15 -> KeysetUtil.getKeysetInfo(toKeyset()).toString()
            else -> {
                super.toString()
            }
        }

    override fun loadClassAnnotations(container: ClassContainer): ArrayList<AnnotationDescriptorImpl> {
        val extension = (this.data as BuiltInsProtocol).classAnnotation
        // The class-annotation extension is read from the container's class proto, and each
        // annotation is deserialized by the kind-7 adapter with the container's name resolver.
        val iterable = container.classProto.getExtension(extension) as List<AnnotationProto>? ?: emptyList()

        val arrayList = ArrayList<AnnotationDescriptorImpl>(iterable.size)
        for (item in iterable) {
            arrayList.add((this.extra as KeysetAdapter).deserializeAnnotation(item, container.nameResolver))
        }
        return arrayList
    }

    override fun getParameter(constructor: TypeConstructorMarker, index: Int): TypeParameterDescriptor {
        return TypeSystemOps.getParameter(constructor, index)
    }

    override fun capturedTypeConstructor(type: CapturedTypeMarker): NewCapturedTypeConstructor {
        return TypeSystemOps.capturedTypeConstructor(type)
    }

    override fun loadAnnotationDefaultValue(container: ProtoContainer, proto: PropertyProto, expectedType: KotlinType): Any? {
        return null
    }

    override fun loadEnumEntryAnnotations(container: ProtoContainer, proto: EnumEntryProto): List<AnnotationDescriptorImpl> {
        // Same steps as the other loaders, reading the enum-entry extension.
        val list = proto.getExtension((this.data as BuiltInsProtocol).enumEntryAnnotation) as List<AnnotationProto>? ?: emptyList()
        val arrayList = ArrayList<AnnotationDescriptorImpl>(list.size)
        for (item in list) {
            arrayList.add((this.extra as KeysetAdapter).deserializeAnnotation(item, container.nameResolver))
        }
        return arrayList
    }

    override fun asCapturedType(type: SimpleTypeMarker): CapturedTypeMarker? {
        return TypeSystemOps.asCapturedType(this, type)
    }

    override fun loadExtensionReceiverParameterAnnotations(container: ProtoContainer, proto: MessageLite, kind: Int): List<AnnotationDescriptorImpl> {
        data as BuiltInsProtocol
        // Function messages pass. Property messages pass only for ordinals 1 to 3, and anything
        // else throws. The message names the raw kind value, with "null" for values outside 1 to
        // 4.
        if (proto !is FunctionProto) {
            if (proto !is PropertyProto) {
                throw IllegalStateException("Unknown message: $proto")
            }
            val ordinal = Ordinals.ordinal(kind)
            if (ordinal != 1 && ordinal != 2 && ordinal != 3) {
                throw IllegalStateException(
                    "Unsupported callable kind with property proto for receiver annotations: ".plus(
                        when (kind) {
                            1 -> "FUNCTION"
                            2 -> "PROPERTY"
                            3 -> "PROPERTY_GETTER"
                            4 -> "PROPERTY_SETTER"
                            else -> "null"
                        }
                    )
                )
            }
        }
        val iterable = emptyList<AnnotationProto>()
        val arrayList = ArrayList<AnnotationDescriptorImpl>(iterable.size)
        for (item in iterable) {
            arrayList.add((this.extra as KeysetAdapter).deserializeAnnotation(item, container.nameResolver))
        }
        return arrayList
    }

    override fun checkArguments(type: SimpleTypeMarker) {
        TypeSystemOps.checkArguments(type)
    }

    override fun asDefinitelyNotNullType(type: SimpleTypeMarker): DefinitelyNotNullType? {
        return TypeSystemOps.asDefinitelyNotNullType(type)
    }

    @Throws(GeneralSecurityException::class)
    fun buildAesParameters(): AesParameters {
        // data must hold a size set by setKeySize and extra a variant; either one missing throws
        // GeneralSecurityException before parameters are built.
        val keySize = data as Int?
            ?: throw GeneralSecurityException("Key size is not set")

        if (extra == null) {
            throw GeneralSecurityException("Variant is not set")
        }
        return AesParameters(keySize, extra as AesVariant)
    }

    override fun makeDefinitelyNotNullOrNotNull(type: KotlinTypeMarker): UnwrappedType {
        return TypeSystemOps.makeDefinitelyNotNullOrNotNull(type)
    }

    @Throws(GeneralSecurityException::class)
    fun buildAesSivParameters(): AesSivParameters {
        // Same rule as buildAesParameters, except that extra is read as an AES-SIV variant.
        val keySize = data as Int?
            ?: throw GeneralSecurityException("Key size is not set")

        if (extra == null) {
            throw GeneralSecurityException("Variant is not set")
        }
        return AesSivParameters(keySize, extra as AesSivVariant)
    }
}
