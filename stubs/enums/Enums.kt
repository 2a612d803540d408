// Stands in for compiled enum switch tables, under names no registry serves.
package enums

/** A callable kind's case among the property kinds: PROPERTY (2) 1, GETTER (3) 2, SETTER (4) 3; any other 0. */
object Ordinals {
    fun ordinal(kind: Int) = if (kind in 2..4) kind - 1 else 0
}
