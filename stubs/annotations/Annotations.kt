// Stands in for a type library's annotation descriptor, under names no registry serves.
package annotations

import descriptors.SourceElement
import types.KotlinType

/** An annotation: its class's type and its arguments by parameter name. */
class AnnotationDescriptorImpl(val type: KotlinType, val arguments: Map<*, *>, val source: SourceElement)
