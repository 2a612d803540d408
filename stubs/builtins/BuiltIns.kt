// Stands in for a type library's built-in classes, under names no registry serves.
package builtins

import descriptors.ClassDescriptor
import descriptors.ModuleDescriptor
import types.KotlinType
import types.SimpleType
import types.TypeProjection

/** The built-in classes ("kotlin/Name") a module holds. */
class BuiltIns(private val module: ModuleDescriptor) {
    /** The type of built-in class kotlin/[name] over [arguments]. */
    fun getBuiltInType(name: String, vararg arguments: KotlinType) =
        SimpleType(module.findClass("kotlin/$name")!!.typeConstructor, arguments.map { TypeProjection(it) }, false)

    fun getAnyType() = getBuiltInType("Any")

    /** Array<T> gives T; a primitive array such as IntArray gives its primitive. */
    fun getArrayElementType(arrayType: KotlinType): KotlinType = arrayType.getArguments().firstOrNull()?.getType()
        ?: getBuiltInType((arrayType.getConstructor().getDeclarationDescriptor() as ClassDescriptor).classId.removePrefix("kotlin/").removeSuffix("Array"))

    companion object {
        const val moduleName = "<built-ins module>"

        fun isConstructedFromGivenClass(descriptor: ClassDescriptor, fqName: String) = descriptor.classId.replace('/', '.') == fqName
    }
}

object FqNames {
    const val kClass = "kotlin.reflect.KClass"
}
