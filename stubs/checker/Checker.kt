// Stands in for a type library's type-checker context and its operations, under names no registry serves.
package checker

import capture.CapturedType
import capture.CapturedTypeConstructor
import descriptors.ClassDescriptor
import descriptors.TypeParameterDescriptor
import model.CapturedTypeMarker
import model.KotlinTypeMarker
import model.SimpleTypeMarker
import model.TypeArgumentListMarker
import model.TypeConstructorMarker
import types.DefinitelyNotNullType
import types.DynamicType
import types.FlexibleType
import types.KotlinType
import types.SimpleType
import types.StarProjection
import types.TypeConstructor
import types.TypeFactory
import types.TypeProjection
import types.TypeSubstitutor
import types.TypeUtils
import types.UnwrappedType

interface TypeSystemContext {
    fun onTypeConstructorSeen(type: SimpleTypeMarker, constructor: TypeConstructorMarker)
    fun captureFromExpression(type: KotlinTypeMarker): KotlinTypeMarker?
    fun isAnyConstructor(constructor: TypeConstructorMarker): Boolean
    fun hasRecursiveBounds(typeParameter: TypeParameterDescriptor, constructor: TypeConstructorMarker): Boolean
    fun isDefinitelyNotNullType(type: KotlinTypeMarker): Boolean
    fun simpleTypeConstructor(type: SimpleTypeMarker): TypeConstructor
    fun supertypes(constructor: TypeConstructorMarker): Collection<*>
    fun originalIfDefinitelyNotNullable(type: SimpleTypeMarker): SimpleTypeMarker
    fun lowerBound(type: FlexibleType): SimpleType
    fun upperBound(type: FlexibleType): SimpleType
    fun asSimpleType(type: KotlinTypeMarker): SimpleType?
    fun captureStatus(type: CapturedTypeMarker): Int
    fun projection(constructor: CapturedTypeConstructor): TypeProjection
    fun parametersCount(constructor: TypeConstructorMarker): Int
    fun getArgumentOrNull(type: SimpleTypeMarker, index: Int): TypeProjection?
    fun isAnyType(type: SimpleTypeMarker): Boolean
    fun argumentsCount(type: KotlinTypeMarker): Int
    fun getArgument(type: KotlinTypeMarker, index: Int): TypeProjection
    fun isCapturedType(type: SimpleTypeMarker): Boolean
    fun getArgumentAt(arguments: TypeArgumentListMarker, index: Int): TypeProjection
    fun normalized(type: SimpleTypeMarker): SimpleType
    fun typeConstructor(type: KotlinTypeMarker): TypeConstructor
    fun checkSimpleType(type: SimpleTypeMarker)
    fun isDenotable(constructor: TypeConstructorMarker): Boolean
    fun isOldCapturedType(type: CapturedTypeMarker): Boolean
    fun correspondingSupertypes(type: SimpleTypeMarker): Set<*>
    fun combineTypes(first: SimpleTypeMarker, second: SimpleTypeMarker): UnwrappedType
    fun isRawType(type: KotlinTypeMarker): Boolean
    fun original(type: DefinitelyNotNullType): SimpleType
    fun argumentListSize(arguments: TypeArgumentListMarker): Int
    fun asFlexibleType(type: KotlinTypeMarker): FlexibleType?
    fun isNothingConstructor(constructor: TypeConstructorMarker): Boolean
    fun isNothing(type: SimpleTypeMarker): Boolean
    fun isStubType(type: SimpleTypeMarker): Boolean
    fun isMarkedNullable(type: SimpleTypeMarker): Boolean
    fun getTypeParameterVariance(typeParameter: TypeParameterDescriptor): Int
    fun isClassTypeConstructor(constructor: TypeConstructorMarker): Boolean
    fun isNotNullClassType(type: SimpleTypeMarker): Boolean
    fun getType(projection: TypeProjection): UnwrappedType
    fun checkFlexibleType(type: KotlinTypeMarker)
    fun identicalArguments(first: SimpleTypeMarker, second: SimpleTypeMarker): Boolean
    fun asArgumentList(type: SimpleTypeMarker): TypeArgumentListMarker
    fun isIntersection(constructor: TypeConstructorMarker): Boolean
    fun lowerBoundIfFlexible(type: KotlinTypeMarker): SimpleType
    fun getVariance(projection: TypeProjection): Int
    fun upperBoundIfFlexible(type: KotlinTypeMarker): SimpleType
    fun areEqualTypeConstructors(c1: TypeConstructorMarker, c2: TypeConstructorMarker): Boolean
    fun hasFlexibleNullability(type: UnwrappedType): Boolean
    fun isIntegerLiteralTypeConstructor(constructor: TypeConstructorMarker): Boolean
    fun isStarProjection(projection: TypeProjection): Boolean
    fun withNullability(type: SimpleTypeMarker, nullable: Boolean): SimpleType
    fun substitutionSupertypePolicy(type: SimpleTypeMarker): SupertypePolicy
    fun asDynamicType(type: KotlinTypeMarker): DynamicType?
    fun isProjectionNotNull(type: CapturedTypeMarker): Boolean
    fun isCommonFinalClassConstructor(constructor: TypeConstructorMarker): Boolean
    fun intersectTypes(list: ArrayList<*>): UnwrappedType
    fun lowerType(type: CapturedTypeMarker): UnwrappedType
    fun getParameter(constructor: TypeConstructorMarker, index: Int): TypeParameterDescriptor
    fun capturedTypeConstructor(type: CapturedTypeMarker): NewCapturedTypeConstructor
    fun asCapturedType(type: SimpleTypeMarker): CapturedTypeMarker?
    fun checkArguments(type: SimpleTypeMarker)
    fun asDefinitelyNotNullType(type: SimpleTypeMarker): DefinitelyNotNullType?
    fun makeDefinitelyNotNullOrNotNull(type: KotlinTypeMarker): UnwrappedType
}

fun interface EqualityAxioms {
    fun areEqual(first: TypeConstructor, second: TypeConstructor): Boolean
}

open class NewCapturedTypeConstructor(val projection: TypeProjection) :
    TypeConstructor(null, emptyList(), listOf(projection.getType()), "captured")

/** A type's supertypes are read through [substitutor], mapping its class's parameters to its arguments. */
class SupertypePolicy(val substitutor: TypeSubstitutor)

class TypeIntersector {
    /** The types less any that is a supertype of another; one left is the answer, more make an intersection type. */
    fun intersect(types: List<*>): SimpleType {
        val all = types.map { it as SimpleType }.distinct()
        val kept = all.filter { b ->
            all.none { a -> (b.isMarkedNullable || !a.isMarkedNullable) && b.getConstructor() in supers(a.getConstructor()) }
        }
        return kept.singleOrNull()
            ?: SimpleType(TypeConstructor(null, emptyList(), kept, "intersection"), emptyList(), kept.all { it.isMarkedNullable })
    }

    private fun supers(c: TypeConstructor): Set<TypeConstructor> =
        c.supertypes.flatMap { supers(it.getConstructor()) + it.getConstructor() }.toSet()

    companion object {
        @JvmField
        val INSTANCE = TypeIntersector()
    }
}

object TypeSystemOps {
    private fun c(constructor: TypeConstructorMarker) = constructor as TypeConstructor
    private fun s(type: KotlinTypeMarker) = type as SimpleType
    private fun classId(constructor: TypeConstructorMarker) = (c(constructor).getDeclarationDescriptor() as? ClassDescriptor)?.classId

    /** Projected arguments (in, out, star) become captured types of status 2; null when there are none. */
    fun captureFromExpression(context: TypeSystemContext, type: KotlinTypeMarker): KotlinTypeMarker? {
        val t = context.asSimpleType(type) ?: return null
        if (t.getArguments().all { it.variance == 0 }) return null
        val arguments = t.getArguments().map { if (it.variance == 0) it else TypeProjection(CapturedType(it, 2)) }
        return TypeUtils.replaceArguments(t, arguments, null, 0)
    }

    fun isAnyConstructor(constructor: TypeConstructorMarker) = classId(constructor) == "kotlin/Any"

    fun isNothingConstructor(constructor: TypeConstructorMarker) = classId(constructor) == "kotlin/Nothing"

    fun hasRecursiveBounds(typeParameter: TypeParameterDescriptor, constructor: TypeConstructorMarker) =
        typeParameter.getUpperBounds().any { constructor in TypeUtils.constructorsIn(it) }

    fun asSimpleType(type: KotlinTypeMarker) = (type as KotlinType).unwrap() as? SimpleType

    fun asFlexibleType(type: KotlinTypeMarker) = (type as KotlinType).unwrap() as? FlexibleType

    fun asDynamicType(type: KotlinTypeMarker) = type as? DynamicType

    fun asDefinitelyNotNullType(type: SimpleTypeMarker) = type as? DefinitelyNotNullType

    fun asCapturedType(context: TypeSystemContext, type: SimpleTypeMarker): CapturedTypeMarker? =
        context.originalIfDefinitelyNotNullable(type) as? CapturedType

    fun simpleTypeConstructor(type: SimpleTypeMarker) = s(type).getConstructor()

    fun supertypes(constructor: TypeConstructorMarker): Collection<*> = c(constructor).supertypes

    fun original(type: DefinitelyNotNullType) = type.original

    fun lowerBound(type: FlexibleType) = type.lowerBound

    fun upperBound(type: FlexibleType) = type.upperBound

    fun captureStatus(type: CapturedTypeMarker) = (type as CapturedType).status

    fun projection(constructor: CapturedTypeConstructor) = constructor.projection

    fun parametersCount(constructor: TypeConstructorMarker) = c(constructor).getParameters().size

    fun getParameter(constructor: TypeConstructorMarker, index: Int) = c(constructor).getParameters()[index]

    fun argumentsCount(type: KotlinTypeMarker) = (type as KotlinType).getArguments().size

    fun getArgument(type: KotlinTypeMarker, index: Int) = (type as KotlinType).getArguments()[index]

    /** A definitely-not-null type over a type that is not nullable anyway is just that type. */
    fun normalized(type: SimpleTypeMarker): SimpleType =
        if (type is DefinitelyNotNullType && !type.original.isMarkedNullable) type.original else s(type)

    fun checkSimpleType(type: SimpleTypeMarker) = require(type is SimpleType) { "Not a simple type: $type" }

    fun checkArguments(type: SimpleTypeMarker) =
        check(argumentsCount(type) == parametersCount(simpleTypeConstructor(type))) { "Wrong argument count: $type" }

    fun isDenotable(constructor: TypeConstructorMarker) = c(constructor).getDeclarationDescriptor() != null

    /** Every supertype of [type], each read with the class parameters replaced by the arguments along the way. */
    fun correspondingSupertypes(context: TypeSystemContext, type: SimpleTypeMarker): Set<*> {
        val found = LinkedHashSet<KotlinType>()
        fun visit(t: SimpleType) {
            val substitutor = substitutionSupertypePolicy(context, t).substitutor
            for (supertype in t.getConstructor().supertypes) {
                val substituted = substitutor.substitute(0, supertype)
                if (found.add(substituted)) visit(context.lowerBoundIfFlexible(substituted))
            }
        }
        visit(s(type))
        return found
    }

    fun substitutionSupertypePolicy(context: TypeSystemContext, type: SimpleTypeMarker): SupertypePolicy {
        val t = context.asSimpleType(type)!!
        val pairs = t.getConstructor().getParameters().zip(t.getArguments())
        return SupertypePolicy(TypeSubstitutor(pairs.associate { (p, a) -> p.getDefaultType() to a.getType() }))
    }

    fun combineTypes(context: TypeSystemContext, first: SimpleTypeMarker, second: SimpleTypeMarker) =
        context.intersectTypes(arrayListOf(first, second))

    fun isStubType(type: SimpleTypeMarker) = s(type).getConstructor().kind == "stub"

    fun isMarkedNullable(type: SimpleTypeMarker) = s(type).isMarkedNullable

    fun isDefinitelyNullable(type: SimpleTypeMarker) = s(type).isMarkedNullable

    fun isClassTypeConstructor(constructor: TypeConstructorMarker) = c(constructor).getDeclarationDescriptor() is ClassDescriptor

    fun isIntersection(constructor: TypeConstructorMarker) = c(constructor).kind == "intersection"

    fun isIntegerLiteralTypeConstructor(constructor: TypeConstructorMarker) = c(constructor).kind == "literal"

    fun isCommonFinalClassConstructor(constructor: TypeConstructorMarker) =
        (c(constructor).getDeclarationDescriptor() as? ClassDescriptor)?.let { it.isFinal && it.kind != 3 && it.kind != 5 } ?: false

    fun getType(projection: TypeProjection) = projection.getType().unwrap()

    fun getVariance(projection: TypeProjection) = projection.variance

    fun isStarProjection(projection: TypeProjection) = projection is StarProjection

    fun identicalArguments(first: SimpleTypeMarker, second: SimpleTypeMarker) = s(first).getArguments() == s(second).getArguments()

    fun asArgumentList(type: SimpleTypeMarker): TypeArgumentListMarker = type

    /** One constructor, or two class constructors naming the same class. */
    fun areEqualTypeConstructors(first: TypeConstructor, second: TypeConstructor) =
        first == second || classId(first) != null && classId(first) == classId(second)

    fun withNullability(type: SimpleTypeMarker, nullable: Boolean) = s(type).makeNullable(nullable)

    fun capturedTypeConstructor(type: CapturedTypeMarker) = s(type).getConstructor() as NewCapturedTypeConstructor

    fun isProjectionNotNull(type: CapturedTypeMarker) = !TypeUtils.lowerIfFlexible(lowerType(type)).isMarkedNullable

    /** The captured projection's type. */
    fun lowerType(type: CapturedTypeMarker) = capturedTypeConstructor(type).projection.getType().unwrap()

    /** A type parameter's type becomes definitely not null; any other type drops its nullability. */
    fun makeDefinitelyNotNullOrNotNull(type: KotlinTypeMarker): UnwrappedType {
        val t = (type as KotlinType).unwrap()
        if (t is FlexibleType) return TypeFactory.flexibleType(notNull(t.lowerBound), notNull(t.upperBound))
        return notNull(t as SimpleType)
    }

    private fun notNull(t: SimpleType): SimpleType =
        if (t.getConstructor().getDeclarationDescriptor() is TypeParameterDescriptor && t !is DefinitelyNotNullType) DefinitelyNotNullType(t)
        else t.makeNullable(false)
}
