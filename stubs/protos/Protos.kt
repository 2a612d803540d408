// Stands in for a metadata format's generated protos, under names no registry serves.
package protos

import protobuf.MessageLite

class AnnotationProto(val id: Int, val argumentList: List<ArgumentProto> = emptyList()) : MessageLite()

class ArgumentProto(val nameId: Int, val value: ValueProto) : MessageLite()

class ConstructorProto : MessageLite()

class EnumEntryProto : MessageLite()

class FunctionProto : MessageLite()

class PropertyProto : MessageLite()

class TypeParameterProto : MessageLite()

class TypeProto : MessageLite()

class ValueParameterProto : MessageLite()

enum class ValueType { BYTE, CHAR, SHORT, INT, LONG, FLOAT, DOUBLE, BOOLEAN, STRING, CLASS, ENUM, ANNOTATION, ARRAY }

/** An argument value; which fields count depends on [type]. Strings and class ids are name-table indices. */
class ValueProto(
    val type: ValueType,
    val intValue: Long = 0,
    val floatValue: Float = 0f,
    val doubleValue: Double = 0.0,
    val stringValue: Int = 0,
    val classId: Int = 0,
    val enumValueId: Int = 0,
    val arrayDimensionCount: Int = 0,
    val annotation: AnnotationProto = AnnotationProto(0),
    val arrayElements: List<ValueProto> = emptyList(),
    val flags: Int = 0
) : MessageLite()
