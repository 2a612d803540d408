// Stands in for a type library's captured types, under names no registry serves.
package capture

import checker.NewCapturedTypeConstructor
import model.CapturedTypeMarker
import types.SimpleType
import types.TypeProjection

class CapturedTypeConstructor(projection: TypeProjection) : NewCapturedTypeConstructor(projection)

/** A captured argument; status 0 is captured for subtyping, 2 from an expression. */
class CapturedType(projection: TypeProjection, val status: Int = 0, nullable: Boolean = false) :
    SimpleType(CapturedTypeConstructor(projection), emptyList(), nullable), CapturedTypeMarker
