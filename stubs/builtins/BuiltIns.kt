// Stands in for a type library's built-in classes, under names no registry serves.
package builtins

import descriptors.ClassDescriptor
import descriptors.ModuleDescriptor
import errortypes.ErrorTypeKind
import errortypes.ErrorUtils
import types.KotlinType
import types.SimpleType
import types.TypeProjection

/** The built-in classes ("kotlin/Name") a module holds. */
class BuiltIns(private val module: ModuleDescriptor) {
    /** The type of built-in class kotlin/[name] over [arguments]. */
    fun getBuiltInType(name: String, vararg arguments: KotlinType) =
        SimpleType(module.findClass("kotlin/$name")!!.typeConstructor, arguments.map { TypeProjection(it) }, false)

    fun getAnyType() = getBuiltInType("Any")

    /** Array<T> gives T; a primitive array such as IntArray gives its primitive; any other type an error type. */
    fun getArrayElementType(arrayType: KotlinType): KotlinType {
        val name = (arrayType.getConstructor().getDeclarationDescriptor() as? ClassDescriptor)?.classId?.removePrefix("kotlin/")
        return when (name) {
            "Array" -> arrayType.getArguments().single().getType()
            in primitiveArrays -> getBuiltInType(name!!.removeSuffix("Array"))
            else -> ErrorUtils.createErrorType(ErrorTypeKind.NOT_AN_ARRAY_TYPE, arrayType.toString())
        }
    }

    companion object {
        private val primitiveArrays = listOf("Boolean", "Char", "Byte", "Short", "Int", "Float", "Long", "Double").map { it + "Array" }

        fun isConstructedFromGivenClass(descriptor: ClassDescriptor, fqName: String) = descriptor.classId.replace('/', '.') == fqName
    }
}

object FqNames {
    const val kClass = "kotlin.reflect.KClass"
}
