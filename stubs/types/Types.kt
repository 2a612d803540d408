// Stands in for a type library's type model, under names no registry serves.
package types

import descriptors.TypeParameterDescriptor
import erasure.ErasureTypeAttributes
import errortypes.ErrorType
import model.KotlinTypeMarker
import model.SimpleTypeMarker
import model.TypeConstructorMarker

/** Types are equal when they are of one class and their parts are equal. */
abstract class KotlinType : KotlinTypeMarker {
    abstract fun getConstructor(): TypeConstructor
    abstract fun getArguments(): List<TypeProjection>
    abstract fun unwrap(): UnwrappedType
    abstract fun parts(): List<Any?>
    override fun equals(other: Any?) = other is KotlinType && other.javaClass == javaClass && other.parts() == parts()
    override fun hashCode() = parts().hashCode()
}

abstract class UnwrappedType : KotlinType() {
    override fun unwrap() = this
}

open class SimpleType(
    private val typeConstructor: TypeConstructor,
    private val arguments: List<TypeProjection>,
    val isMarkedNullable: Boolean
) : UnwrappedType(), SimpleTypeMarker {
    override fun getConstructor() = typeConstructor
    override fun getArguments() = arguments
    override fun parts(): List<Any?> = listOf(typeConstructor, arguments, isMarkedNullable)
    open fun makeNullable(nullable: Boolean) = SimpleType(typeConstructor, arguments, nullable)
    override fun toString() =
        "$typeConstructor" + (if (arguments.isEmpty()) "" else arguments.joinToString(", ", "<", ">")) + (if (isMarkedNullable) "?" else "")
}

class DefinitelyNotNullType(val original: SimpleType) : SimpleType(original.getConstructor(), original.getArguments(), false) {
    override fun makeNullable(nullable: Boolean) = if (nullable) original.makeNullable(true) else this
    override fun parts(): List<Any?> = listOf(original)
    override fun toString() = "$original & Any"
}

open class FlexibleType(val lowerBound: SimpleType, val upperBound: SimpleType) : UnwrappedType() {
    override fun getConstructor() = lowerBound.getConstructor()
    override fun getArguments() = lowerBound.getArguments()
    override fun parts(): List<Any?> = listOf(lowerBound, upperBound)
    override fun toString() = "($lowerBound..$upperBound)"
}

class DynamicType(lowerBound: SimpleType, upperBound: SimpleType) : FlexibleType(lowerBound, upperBound)

/**
 * Knows its declaration (a class or type parameter descriptor, or null), parameters and supertypes.
 * Constructors without a declaration say what they are in kind: "intersection", "literal", "stub", "captured".
 */
open class TypeConstructor(
    private val declaration: Any?,
    private val parameters: List<TypeParameterDescriptor>,
    val supertypes: List<KotlinType>,
    val kind: String = ""
) : TypeConstructorMarker {
    fun getDeclarationDescriptor() = declaration
    fun getParameters() = parameters
    override fun toString() = declaration?.toString() ?: "$kind$supertypes"
}

/** An argument: a type with its variance, 0 invariant, 1 in, 2 out. */
open class TypeProjection(private val type: KotlinType?, val variance: Int = 0, private val key: Any? = type) {
    open fun getType(): KotlinType = type!!
    override fun equals(other: Any?) = other is TypeProjection && other.javaClass == javaClass && other.key == key && other.variance == variance
    override fun hashCode() = key.hashCode() * 3 + variance
    override fun toString() = listOf("", "in ", "out ")[variance] + type
}

/** A star, read as its parameter's first upper bound. */
class StarProjection(val parameter: TypeParameterDescriptor) : TypeProjection(null, 2, parameter) {
    override fun getType() = parameter.getUpperBounds().first()
    override fun toString() = "*"
}

/** Maps types to types. */
class TypeSubstitutor(private val substitution: Map<KotlinType, KotlinType>) {
    fun getSubstitution() = substitution

    /** [type] with every mapped type in it replaced; arguments are substituted at their own variance. */
    fun substitute(variance: Int, type: KotlinType): UnwrappedType {
        substitution[type]?.let { return it.unwrap() }
        val t = type.unwrap()
        if (t is FlexibleType) {
            val lower = TypeUtils.lowerIfFlexible(substitute(variance, t.lowerBound))
            return TypeFactory.flexibleType(lower, TypeUtils.upperIfFlexible(substitute(variance, t.upperBound)))
        }
        val arguments = t.getArguments().map { if (it is StarProjection) it else TypeProjection(substitute(it.variance, it.getType()), it.variance) }
        return TypeUtils.replaceArguments(t as SimpleType, arguments, null, 0)
    }
}

object TypeFactory {
    /** The lower bound alone when both bounds are equal. */
    fun flexibleType(lower: SimpleType, upper: SimpleType): UnwrappedType = if (lower == upper) lower else FlexibleType(lower, upper)
}

object TypeUtils {
    /** The type over new arguments; attributes and the defaults mask are not modelled. */
    fun replaceArguments(type: SimpleType, arguments: List<TypeProjection>, attributes: TypeAttributes?, mask: Int) =
        SimpleType(type.getConstructor(), arguments, type.isMarkedNullable)

    fun lowerIfFlexible(type: KotlinType) = (type.unwrap() as? FlexibleType)?.lowerBound ?: type as SimpleType

    fun upperIfFlexible(type: KotlinType) = (type.unwrap() as? FlexibleType)?.upperBound ?: type as SimpleType

    fun isError(type: KotlinType) = lowerIfFlexible(type) is ErrorType

    /** Types carry no enhancement in this model, so [type] stays as it is. */
    fun inheritEnhancement(type: UnwrappedType, origin: UnwrappedType): UnwrappedType = type

    /** The constructors of [type] and, except under stars, of its arguments. */
    fun constructorsIn(type: KotlinType): List<TypeConstructor> =
        listOf(type.getConstructor()) + type.getArguments().filter { it !is StarProjection }.flatMap { constructorsIn(it.getType()) }
}

class TypeAttributes(val attributes: List<*>) {
    companion object {
        @JvmField
        val EMPTY = TypeAttributes(emptyList<Any?>())
    }
}

data class ErasureCacheKey(val typeParameter: TypeParameterDescriptor, val attributes: ErasureTypeAttributes)
