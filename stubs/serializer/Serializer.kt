// Stands in for a metadata format's serializer extension protocol, under names no registry serves.
package serializer

import protobuf.Extension

/** The extensions annotations and constants are stored under, keys of this protocol's own. */
open class SerializerExtensionProtocol {
    val classAnnotation = Extension("classAnnotation")
    val constructorAnnotation = Extension("constructorAnnotation")
    val functionAnnotation = Extension("functionAnnotation")
    val propertyAnnotation = Extension("propertyAnnotation")
    val propertyGetterAnnotation = Extension("propertyGetterAnnotation")
    val propertySetterAnnotation = Extension("propertySetterAnnotation")
    val compileTimeValue = Extension("compileTimeValue")
    val enumEntryAnnotation = Extension("enumEntryAnnotation")
    val parameterAnnotation = Extension("parameterAnnotation")
    val typeAnnotation = Extension("typeAnnotation")
    val typeParameterAnnotation = Extension("typeParameterAnnotation")
}
