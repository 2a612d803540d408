// Stands in for a type library's compile-time constant values, under names no registry serves.
package constants

import annotations.AnnotationDescriptorImpl
import descriptors.ModuleDescriptor
import errortypes.ErrorTypeKind
import errortypes.ErrorUtils
import types.KotlinType

/** A constant, typed by the built-in class named like its value's class; equal by class and value. */
open class ConstantValue(val value: Any?) {
    open fun getType(module: ModuleDescriptor): KotlinType = module.getBuiltIns().getBuiltInType(value!!::class.simpleName!!)
    override fun equals(other: Any?) = other is ConstantValue && other.javaClass == javaClass && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = "$value"
}

class ByteValue(value: Byte) : ConstantValue(value)

class CharValue(value: Char) : ConstantValue(value)

class ShortValue(value: Short) : ConstantValue(value)

class IntValue(value: Int) : ConstantValue(value)

class LongValue(value: Long) : ConstantValue(value)

class StringValue(value: String) : ConstantValue(value)

/** A float, double or boolean. */
class PrimitiveValue(value: Any) : ConstantValue(value)

/** A byte, short, int or long read as unsigned: UByte, UShort, UInt, ULong. */
class UnsignedValue(value: Number) : ConstantValue(value) {
    override fun getType(module: ModuleDescriptor) = module.getBuiltIns().getBuiltInType("U" + value!!::class.simpleName)
}

/** KClass of a class, wrapped in arrays as many times as the dimension count says. */
class KClassValue(classId: String, arrayDimensions: Int) : ConstantValue(classId to arrayDimensions) {
    override fun getType(module: ModuleDescriptor): KotlinType {
        val (classId, dimensions) = value as Pair<*, *>
        var type: KotlinType = module.findClass(classId as String)!!.getDefaultType()
        repeat(dimensions as Int) { type = module.getBuiltIns().getBuiltInType("Array", type) }
        return module.getBuiltIns().getBuiltInType("reflect/KClass", type)
    }
}

class EnumValue(classId: String, entry: String) : ConstantValue(classId to entry) {
    override fun getType(module: ModuleDescriptor): KotlinType = (value as Pair<*, *>).first.let { classId ->
        module.findClass(classId as String)?.getDefaultType() ?: ErrorUtils.createErrorType(ErrorTypeKind.NOT_FOUND_ENUM_CLASS, classId)
    }
}

class AnnotationConstant(value: Any) : ConstantValue(value) {
    override fun getType(module: ModuleDescriptor) = (value as AnnotationDescriptorImpl).type
}

class ErrorValue(message: String) : ConstantValue(message) {
    override fun getType(module: ModuleDescriptor) = ErrorUtils.createErrorType(ErrorTypeKind.ERROR_CONSTANT_VALUE, value as String)
}

open class ArrayValue(value: List<ConstantValue>, private val computeType: (ModuleDescriptor) -> KotlinType) : ConstantValue(value) {
    override fun getType(module: ModuleDescriptor) = computeType(module)
}

class TypedArrayValue(value: List<ConstantValue>, type: KotlinType) : ArrayValue(value, { type })
