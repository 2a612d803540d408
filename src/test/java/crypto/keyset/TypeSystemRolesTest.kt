/*
 * Tests KeysetAdapter in two roles, type-checker context and upper-bound eraser, against class and
 * type-parameter descriptors built by hand. Small builders make the fixtures: a parameter with
 * upper bounds (Any when none are given), a class with one supertype, a class type over its
 * arguments, a star type, and a flexible type whose upper bound is the nullable lower bound. Each
 * test asserts the adapter's answers for these types. The erasure tests build their own adapter
 * from ErasureOptions.
 */
package crypto.keyset

import capture.CapturedType
import checker.EqualityAxioms
import descriptors.ClassDescriptor
import descriptors.TypeParameterDescriptor
import erasure.ErasureTypeAttributes
import errortypes.ErrorType
import errortypes.ErrorTypeKind
import model.ArgumentList
import model.TypeArgumentListMarker
import options.ErasureOptions
import org.junit.Assert.*
import org.junit.Test
import raw.RawTypeImpl
import types.*

class TypeSystemRolesTest {
    // These axioms call no two constructors equal, so with the null map the shared context can
    // equate constructors only by the constructors themselves.
    private val noAxioms = EqualityAxioms { _, _ -> false }
    private val ctx = KeysetAdapter(null, noAxioms)
    private val none = ErasureTypeAttributes()
    private val any = ClassDescriptor("kotlin/Any").getDefaultType()

    private fun param(name: String, vararg bounds: KotlinType, variance: String = "") =
        TypeParameterDescriptor(name, 0, variance).apply { getUpperBounds().addAll(bounds.ifEmpty { arrayOf(any) }) }

    private fun cls(id: String, vararg params: TypeParameterDescriptor, supertype: KotlinType = any) =
        ClassDescriptor(id, 0, params.toList()).apply { supertypes.add(supertype) }

    private fun ClassDescriptor.of(vararg args: TypeProjection) = SimpleType(typeConstructor, args.toList(), false)
    private fun ClassDescriptor.of(vararg args: KotlinType) = of(*args.map { TypeProjection(it) }.toTypedArray())
    // Star-projects the class's first parameter, so it throws on a class with no parameters.
    private fun ClassDescriptor.star() = of(StarProjection(typeConstructor.getParameters()[0]))
    // The lower bound is t and the upper bound is t marked nullable, the pair the bound tests
    // expect back.
    private fun flex(t: SimpleType) = FlexibleType(t, t.makeNullable(true))

    // Only IllegalStateException passes; any other exception, or none, fails the test.
    private fun fails(block: () -> Unit) = assertThrows(IllegalStateException::class.java, block)

    @Test
    fun typeCheckerContextReadsTypesThroughTheModel() {
        val e = param("E", variance = "out")
        val c = cls("kotlin/Collection", e)
        val list = cls("kotlin/List", e, supertype = c.of(e.getDefaultType()))
        val string = cls("kotlin/String").getDefaultType()
        val t = list.of(string)
        // A flexible List<String> still reports List's constructor.
        assertSame(list.typeConstructor, ctx.typeConstructor(flex(t)))
        assertEquals(string, ctx.getArgumentOrNull(t, 0)!!.getType())
        // An index outside the single argument, on either side, gives null rather than throwing.
        assertNull(ctx.getArgumentOrNull(t, 1))
        assertNull(ctx.getArgumentOrNull(t, -1))
        // E was built with variance "out", and the adapter reports 2 for it.
        assertEquals(2, ctx.getTypeParameterVariance(e))
        assertTrue(ctx.isNotNullClassType(t))
        assertFalse(ctx.isNotNullClassType(t.makeNullable(true)))
        assertFalse(ctx.isNotNullClassType(e.getDefaultType()))
        assertTrue(ctx.isAnyType(any))
        assertFalse(ctx.isNothing(any))
        // Supertypes come back substituted. List's supertype Collection<E> becomes
        // Collection<String> with E mapped to String, and Any is then reached from Collection.
        assertEquals(setOf(c.of(string), any), ctx.correspondingSupertypes(t))
        // A projected argument is captured with status 2. The plain List<String> below has nothing
        // to capture, so it gives null.
        val captured = ctx.captureFromExpression(list.of(TypeProjection(string, 2))) as SimpleType
        assertEquals(2, ctx.captureStatus(captured.getArguments()[0].getType() as CapturedType))
        assertNull(ctx.captureFromExpression(t))
        // T's bound Collection<E> mentions E's constructor, so T counts as recursively bounded by
        // it.
        assertTrue(ctx.hasRecursiveBounds(param("T", c.of(e.getDefaultType())), e.typeConstructor))
    }

    @Test
    fun constructorsAreEqualByStructureThenAxiomsThenTheMapBothWays() {
        // Two descriptors with one class id give equal constructors. Beyond that, an axiom or the
        // map can equate constructors. The map b to c is checked both ways but does not reach a.
        val (a, b, c) = listOf("a/A", "a/B", "a/C").map { cls(it).typeConstructor }
        assertTrue(ctx.areEqualTypeConstructors(a, cls("a/A").typeConstructor))
        assertFalse(ctx.areEqualTypeConstructors(a, b))
        // This axiom holds only for the pair (a, b).
        assertTrue(KeysetAdapter(null, EqualityAxioms { x, y -> x == a && y == b }).areEqualTypeConstructors(a, b))
        val mapped = KeysetAdapter(hashMapOf(b to c), noAxioms)
        assertTrue(mapped.areEqualTypeConstructors(b, c))
        assertTrue(mapped.areEqualTypeConstructors(c, b))
        assertFalse(mapped.areEqualTypeConstructors(a, c))
    }

    @Test
    fun intersectTypesCoversEachCase() {
        val a = cls("a/A").getDefaultType()
        val b = cls("a/B").getDefaultType()
        // An empty list is expected to fail, one type comes back as it is, and an error type
        // anywhere makes the result an error type.
        fails { ctx.intersectTypes(arrayListOf<Any>()) }
        assertSame(a, ctx.intersectTypes(arrayListOf(a)))
        assertTrue(ctx.intersectTypes(arrayListOf(a, ErrorType(ErrorTypeKind.ERROR_CONSTANT_VALUE, ""))) is ErrorType)
        // Any is dropped as a supertype of A, leaving A alone.
        assertSame(a, ctx.intersectTypes(arrayListOf(a, any)))
        val ab = ctx.intersectTypes(arrayListOf(a, b)) as SimpleType
        assertTrue(ctx.isIntersection(ab.getConstructor()))
        // Flexible input is intersected bound by bound: A with B for the lower bound, A? with B
        // for the upper.
        val f = ctx.intersectTypes(arrayListOf(flex(a), b)) as FlexibleType
        assertEquals(listOf(a, b), f.lowerBound.getConstructor().supertypes)
        assertEquals(listOf(a.makeNullable(true), b), f.upperBound.getConstructor().supertypes)
    }

    @Test
    fun flexibleTypesAnswerWithTheirBoundsAndSimpleTypesWithThemselves() {
        val a = cls("a/A").getDefaultType()
        val f = flex(a)
        assertEquals(a, ctx.lowerBoundIfFlexible(f))
        assertEquals(a.makeNullable(true), ctx.upperBoundIfFlexible(f))
        assertSame(a, ctx.lowerBoundIfFlexible(a))
        assertSame(a, ctx.upperBoundIfFlexible(a))
        assertTrue(ctx.hasFlexibleNullability(f))
        assertFalse(ctx.hasFlexibleNullability(a))
        // A raw type counts as raw; a plain flexible type does not.
        assertTrue(ctx.isRawType(RawTypeImpl(a, a)))
        assertFalse(ctx.isRawType(f))
    }

    @Test
    fun argumentListsCapturedAndDefinitelyNotNullTypes() {
        val x = cls("a/X").getDefaultType()
        val t = cls("a/Box", param("T")).of(x)
        val list = ArgumentList(listOf(TypeProjection(x), TypeProjection(t)))
        assertEquals(1, ctx.argumentListSize(t))
        assertEquals(2, ctx.argumentListSize(list))
        assertEquals(x, ctx.getArgumentAt(t, 0).getType())
        assertEquals(t, ctx.getArgumentAt(list, 1).getType())
        // A list marker that is neither a type nor an ArgumentList is rejected with
        // IllegalStateException.
        val other = object : TypeArgumentListMarker {}
        fails { ctx.argumentListSize(other) }
        fails { ctx.getArgumentAt(other, 0) }
        val captured = CapturedType(TypeProjection(x, 1))
        val dnn = DefinitelyNotNullType(captured)
        assertTrue(ctx.isCapturedType(captured))
        // A definitely-not-null wrapper over a captured type still counts as captured, yet only
        // the wrapper counts as definitely not null. Unwrapping gives back the same captured
        // instance.
        assertTrue(ctx.isCapturedType(dnn))
        assertFalse(ctx.isCapturedType(x))
        assertTrue(ctx.isOldCapturedType(captured))
        assertTrue(ctx.isDefinitelyNotNullType(dnn))
        assertFalse(ctx.isDefinitelyNotNullType(captured))
        assertSame(captured, ctx.originalIfDefinitelyNotNullable(dnn))
        assertSame(x, ctx.originalIfDefinitelyNotNullable(x))
    }

    @Test
    fun erasureReplacesBoundParametersByTheirErasure() {
        val number = cls("kotlin/Number").getDefaultType()
        val list = cls("kotlin/List", param("E"))
        val u = param("U", number)
        val t = param("T", list.of(u.getDefaultType()))
        // T's bound List<U> has U bounded by Number, so U is replaced by Number, giving
        // List<Number>.
        assertEquals(list.of(number), KeysetAdapter(ErasureOptions()).getErasedUpperBound(t, none))
    }

    @Test
    fun erasureStopsAtRecursiveBoundsAndRemembersResults() {
        val erasure = KeysetAdapter(ErasureOptions())
        val comparable = cls("kotlin/Comparable", param("X"))
        val t = param("T")
        // This makes T : Comparable<T>. Erasure cannot expand T inside its own bound, so it stops
        // at Comparable<*>. The second call returns the identical object, so the result is
        // remembered.
        t.getUpperBounds()[0] = comparable.of(t.getDefaultType())
        val erased = erasure.getErasedUpperBound(t, none)
        assertEquals(comparable.star(), erased)
        assertSame(erased, erasure.getErasedUpperBound(t, none))
        val list = cls("kotlin/List", param("E"))
        // S's flexible bound List<Any> is expected to erase to a flexible List<*>.
        val s = param("S", flex(list.of(any)))
        assertEquals(flex(list.star()), erasure.getErasedUpperBound(s, none))
    }

    @Test
    fun cyclicTypeParametersFallBackToTheDefaultType() {
        val erasure = KeysetAdapter(ErasureOptions())
        val u = param("U")
        val t = param("T", u.getDefaultType())
        // This closes the cycle T : U, U : T. With no usable bound, erasure falls back to the
        // default type: an error type, and the same object defaultTypeFor gives for empty
        // attributes.
        u.getUpperBounds()[0] = t.getDefaultType()
        val error = erasure.getErasedUpperBound(t, none)
        assertTrue(error is ErrorType)
        assertSame(error, erasure.defaultTypeFor(none))
        val list = cls("kotlin/List", param("E"))
        // With List<Any> given as the default type, the same cycle ends at List<*> instead.
        assertEquals(list.star(), erasure.getErasedUpperBound(t, ErasureTypeAttributes(defaultType = list.of(any))))
    }

    @Test
    fun fromListSharesTheEmptyAttributes() {
        // An empty list gives the shared EMPTY instance, and a non-empty one keeps its items.
        assertSame(TypeAttributes.EMPTY, KeysetAdapter.fromList(emptyList<Any>()))
        assertEquals(listOf("x"), KeysetAdapter.fromList(listOf("x")).attributes)
    }
}
