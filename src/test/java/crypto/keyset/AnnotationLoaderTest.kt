/*
 * Exercises KeysetAdapter's annotation and constant loading against a small fake module. The
 * module holds five kotlin/ built-ins plus a/Ann, whose constructor takes x: Int, s: String, k:
 * KClass and c: a/Color. Names in protos are indices into resolver, and one shared annotation
 * proto is planted in each extension, so every load should yield the same a/Ann with x = 5 and s =
 * "hi". loader carries the BuiltInsProtocol extensions and serves the per-declaration load
 * methods. values is built without them and is used for deserializing annotations, resolving
 * single values and type checks.
 */
package crypto.keyset

import builtinsproto.BuiltInsProtocol
import constants.*
import descriptorimpl.ConstructorImpl
import descriptorimpl.ValueParameterImpl
import descriptors.ClassDescriptor
import descriptors.ModuleDescriptor
import descriptors.TypeParameterDescriptor
import deserialization.ClassContainer
import deserialization.NotFoundClasses
import deserialization.ProtoContainer
import org.junit.Assert.*
import org.junit.Test
import protobuf.Extension
import protobuf.MessageLite
import protos.*
import protos.ValueType.*
import serialization.NameResolver

class AnnotationLoaderTest {
    private val builtIns = listOf("Any", "Int", "String", "IntArray", "reflect/KClass").associateWith { ClassDescriptor("kotlin/$it") }
    private fun type(name: String) = builtIns[name]!!.getDefaultType()
    private val params = listOf("x" to "Int", "s" to "String", "k" to "reflect/KClass").map { (n, t) -> ValueParameterImpl(n, type(t)) } +
        ValueParameterImpl("c", ClassDescriptor("a/Color").getDefaultType())
    /**
     * a/Color is only a parameter type and is left out of the module, so enum values of it cannot
     * resolve.
     */
    private val ann = ClassDescriptor("a/Ann", 5, constructors = listOf(ConstructorImpl(params)))
    private val module = ModuleDescriptor(builtIns.values + ann)
    /**
     * String indices run x 0, s 1, k 2, nope 3, hi 4, RED 5, c 6; class indices run a/Ann 0,
     * a/Missing 1, kotlin/String 2, a/Color 3.
     */
    private val resolver = NameResolver(listOf("x", "s", "k", "nope", "hi", "RED", "c"), listOf("a/Ann", "a/Missing", "kotlin/String", "a/Color"))
    private val container = ProtoContainer(resolver)
    private val protocol = BuiltInsProtocol()
    private val loader = KeysetAdapter(module, NotFoundClasses(), protocol)
    private val values = KeysetAdapter(module, NotFoundClasses())

    /**
     * Integer payloads of every width go in intValue; flags 1 picks the unsigned reading in the
     * cases below.
     */
    private fun v(type: ValueType, int: Long = 0, flags: Int = 0) = ValueProto(type, intValue = int, flags = flags)
    private fun annotation(vararg args: Pair<Int, ValueProto>) = AnnotationProto(0, args.map { ArgumentProto(it.first, it.second) })
    /**
     * Class 0 is a/Ann; argument names 0, 1 and 3 are x, s and nope, and string 4 is "hi". nope is
     * no parameter of a/Ann, so it is dropped on load.
     */
    private val proto = annotation(0 to v(INT, 5), 1 to ValueProto(STRING, stringValue = 4), 3 to v(INT, 1))
    private fun <T : MessageLite> T.with(e: Extension) = apply { setExtension(e, listOf(proto)) }

    private fun fails(block: () -> Unit) = assertThrows(IllegalStateException::class.java, block)

    @Test
    fun loadsAnnotationsFromEachProtoExtension() {
        val p = protocol
        // For property protos, the kind passed picks the extension that is read: 2 property, 3
        // getter, 4 setter.
        val loaded = listOf(
            loader.loadClassAnnotations(ClassContainer(MessageLite().with(p.classAnnotation), resolver)),
            loader.loadCallableAnnotations(container, ConstructorProto().with(p.constructorAnnotation), 1),
            loader.loadCallableAnnotations(container, FunctionProto().with(p.functionAnnotation), 1),
            loader.loadCallableAnnotations(container, PropertyProto().with(p.propertyAnnotation), 2),
            loader.loadCallableAnnotations(container, PropertyProto().with(p.propertyGetterAnnotation), 3),
            loader.loadCallableAnnotations(container, PropertyProto().with(p.propertySetterAnnotation), 4),
            loader.loadEnumEntryAnnotations(container, EnumEntryProto().with(p.enumEntryAnnotation)),
            loader.loadTypeAnnotations(TypeProto().with(p.typeAnnotation), resolver),
            loader.loadTypeParameterAnnotations(TypeParameterProto().with(p.typeParameterAnnotation), resolver),
            loader.loadValueParameterAnnotations(container, FunctionProto(), 1, 0, ValueParameterProto().with(p.parameterAnnotation))
        )
        for (list in loaded) {
            assertEquals(ann.getDefaultType(), list.single().type)
            assertEquals(mapOf("x" to IntValue(5), "s" to StringValue("hi")), list.single().arguments)
        }
        val property = PropertyProto().with(p.propertyAnnotation)
        // Only the property extension is filled here, so the getter kind and the field and
        // receiver loads find nothing.
        assertTrue(loader.loadCallableAnnotations(container, property, 3).isEmpty())
        assertTrue(loader.loadPropertyBackingFieldAnnotations(container, property).isEmpty())
        assertTrue(loader.loadPropertyDelegateFieldAnnotations(container, property).isEmpty())
        assertTrue(loader.loadExtensionReceiverParameterAnnotations(container, property, 2).isEmpty())
        // Class 1, a/Missing, is not in the module; it still loads under its name, but with no
        // arguments.
        val missing = values.deserializeAnnotation(AnnotationProto(1, proto.argumentList), resolver)
        assertEquals("a/Missing", missing.type.toString())
        assertTrue(missing.arguments.isEmpty())
    }

    @Test
    fun propertyProtosOfOtherKindsAndUnknownMessagesFail() {
        // Kinds 0, 1 and 5 do not apply to a property proto, and a type proto is not a callable;
        // both cases throw rather than return empty.
        for (kind in listOf(0, 1, 5)) {
            fails { loader.loadCallableAnnotations(container, PropertyProto(), kind) }
            fails { loader.loadExtensionReceiverParameterAnnotations(container, PropertyProto(), kind) }
        }
        fails { loader.loadCallableAnnotations(container, TypeProto(), 2) }
        fails { loader.loadExtensionReceiverParameterAnnotations(container, TypeProto(), 2) }
    }

    @Test
    fun loadsConstantsOfEachValueType() {
        val property = PropertyProto().apply { setExtension(protocol.compileTimeValue, v(INT, 7)) }
        assertEquals(IntValue(7), loader.loadPropertyConstant(container, property, type("Int")))
        assertNull(loader.loadPropertyConstant(container, PropertyProto(), type("Int")))
        // A compile-time value is not an annotation default, so the default read finds nothing.
        assertNull(loader.loadAnnotationDefaultValue(container, property, type("Int")))
        val any = type("Any")
        // Values are cut to the target width: 200 as a byte is 200 - 256 = -56, 70000 as a short
        // is 70000 - 65536 = 4464, and 0xFFFFFFFF as an int is -1; the unsigned form keeps the
        // same bits.
        val cases = listOf(
            v(BYTE, 200) to ByteValue(-56), v(BYTE, 200, 1) to UnsignedValue((-56).toByte()),
            v(CHAR, 65) to CharValue('A'),
            v(SHORT, 70000) to ShortValue(4464), v(SHORT, 70000, 1) to UnsignedValue(4464.toShort()),
            v(INT, 0xFFFFFFFF) to IntValue(-1), v(INT, 0xFFFFFFFF, 1) to UnsignedValue(-1),
            v(LONG, -2) to LongValue(-2), v(LONG, -2, 1) to UnsignedValue(-2L),
            ValueProto(FLOAT, floatValue = 1.5f) to PrimitiveValue(1.5f),
            ValueProto(DOUBLE, doubleValue = 2.5) to PrimitiveValue(2.5),
            v(BOOLEAN, 1) to PrimitiveValue(true),
            ValueProto(STRING, stringValue = 4) to StringValue("hi"),
            ValueProto(CLASS, classId = 2, arrayDimensionCount = 1) to KClassValue("kotlin/String", 1),
            ValueProto(ENUM, classId = 3, enumValueId = 5) to EnumValue("a/Color", "RED"),
            ValueProto(ARRAY, arrayElements = listOf(v(INT, 1), v(BOOLEAN))) to
                TypedArrayValue(listOf(IntValue(1), PrimitiveValue(false)), any)
        )
        // Against Any every kind is accepted: string 4 is "hi", class 2 is kotlin/String, and
        // class 3 with name 5 is a/Color.RED; a mixed array takes Any as its type.
        for ((value, expected) in cases) assertEquals(expected, values.resolveValue(any, value, resolver))
        val nested = values.resolveValue(any, ValueProto(ANNOTATION, annotation = proto), resolver) as AnnotationConstant
        assertEquals(IntValue(5), (nested.value as annotations.AnnotationDescriptorImpl).arguments["x"])
    }

    @Test
    fun valuesAreCheckedAgainstTheExpectedType() {
        // Name 0 is x, an Int, so a STRING gives an ErrorValue; name 2 is k, a KClass, which
        // accepts class 2 with zero array dimensions.
        val arguments = values.deserializeAnnotation(annotation(0 to ValueProto(STRING), 2 to ValueProto(CLASS, classId = 2)), resolver).arguments
        assertTrue(arguments["x"] is ErrorValue)
        assertEquals(KClassValue("kotlin/String", 0), arguments["k"])
        // An array for an Int parameter, and an enum of a class the module lacks.
        val wrong = annotation(0 to ValueProto(ARRAY, arrayElements = listOf(v(INT, 1))), 6 to ValueProto(ENUM, classId = 3, enumValueId = 5))
        val wrongArguments = values.deserializeAnnotation(wrong, resolver).arguments
        for (name in listOf("x", "c")) assertTrue(wrongArguments[name] is ErrorValue)
        val kClass = KClassValue("kotlin/String", 0)
        val classValue = ValueProto(CLASS)
        // A KClass value does not match a String parameter but does match a type parameter T.
        assertFalse(values.matchesExpectedType(kClass, type("String"), classValue))
        assertTrue(values.matchesExpectedType(kClass, TypeParameterDescriptor("T", 0).getDefaultType(), classValue))
        val ints = type("IntArray")
        val array = ValueProto(ARRAY, arrayElements = listOf(v(INT, 1)))
        // An IntArray parameter accepts Int elements and rejects String ones; an empty value list
        // set against a one-element array proto throws instead of answering.
        assertTrue(values.matchesExpectedType(TypedArrayValue(listOf(IntValue(1)), ints), ints, array))
        assertFalse(values.matchesExpectedType(TypedArrayValue(listOf(StringValue("1")), ints), ints, array))
        fails { values.matchesExpectedType(TypedArrayValue(listOf(), ints), ints, array) }
    }
}
