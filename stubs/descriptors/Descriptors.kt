// Stands in for a type library's declaration descriptors and module, under names no registry serves.
package descriptors

import builtins.BuiltIns
import descriptorimpl.ConstructorDescriptor
import deserialization.NotFoundClasses
import types.KotlinType
import types.SimpleType
import types.TypeConstructor
import types.TypeProjection

/** A class by id ("pkg/Name"); kind 0 class, 1 interface, 2 enum class, 3 enum entry, 4 object, 5 annotation class. */
class ClassDescriptor(
    val classId: String,
    val kind: Int = 0,
    typeParameters: List<TypeParameterDescriptor> = emptyList(),
    private val constructors: List<ConstructorDescriptor> = emptyList(),
    val isFinal: Boolean = true
) {
    val supertypes = ArrayList<KotlinType>()
    val typeConstructor = TypeConstructor(this, typeParameters, supertypes)
    fun getConstructors() = constructors
    fun getDefaultType() = SimpleType(typeConstructor, typeConstructor.getParameters().map { TypeProjection(it.getDefaultType()) }, false)
    override fun toString() = classId
}

/** A type parameter; variance "", "in" or "out"; its bounds go into getUpperBounds(). */
class TypeParameterDescriptor(private val name: String, private val index: Int, private val variance: String = "") {
    private val upperBounds = ArrayList<KotlinType>()
    val typeConstructor = TypeConstructor(this, emptyList(), upperBounds)
    fun getIndex() = index
    fun getVariance() = variance
    fun getUpperBounds(): MutableList<KotlinType> = upperBounds
    fun getDefaultType() = SimpleType(typeConstructor, emptyList(), false)
    override fun toString() = name
}

/** The classes a module holds, built-ins ("kotlin/...") among them. */
class ModuleDescriptor(classes: List<ClassDescriptor>) {
    private val byId = classes.associateBy { it.classId }
    fun findClass(classId: String) = byId[classId]
    fun getBuiltIns() = BuiltIns(this)
}

object ModuleLookup {
    fun findClassAcrossModule(module: ModuleDescriptor, classId: String, notFoundClasses: NotFoundClasses) =
        module.findClass(classId) ?: notFoundClasses.getClass(classId)
}

enum class SourceElement { NO_SOURCE }
