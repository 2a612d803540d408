// Stands in for a type library's raw Java types, under names no registry serves.
package raw

import types.FlexibleType
import types.SimpleType

class RawTypeImpl(lowerBound: SimpleType, upperBound: SimpleType) : FlexibleType(lowerBound, upperBound)
