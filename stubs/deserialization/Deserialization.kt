// Stands in for a type library's metadata deserialization, under names no registry serves.
package deserialization

import annotations.AnnotationDescriptorImpl
import descriptors.ClassDescriptor
import protobuf.MessageLite
import protos.EnumEntryProto
import protos.PropertyProto
import protos.TypeParameterProto
import protos.TypeProto
import protos.ValueParameterProto
import serialization.NameResolver
import types.KotlinType

interface AnnotationLoader {
    fun loadClassAnnotations(container: ClassContainer): ArrayList<AnnotationDescriptorImpl>
    fun loadCallableAnnotations(container: ProtoContainer, proto: MessageLite, kind: Int): List<AnnotationDescriptorImpl>
    fun loadEnumEntryAnnotations(container: ProtoContainer, proto: EnumEntryProto): List<AnnotationDescriptorImpl>
    fun loadTypeAnnotations(proto: TypeProto, nameResolver: NameResolver): ArrayList<AnnotationDescriptorImpl>
    fun loadTypeParameterAnnotations(proto: TypeParameterProto, nameResolver: NameResolver): ArrayList<AnnotationDescriptorImpl>
    fun loadValueParameterAnnotations(
        container: ProtoContainer, callableProto: MessageLite, kind: Int, parameterIndex: Int, proto: ValueParameterProto
    ): List<AnnotationDescriptorImpl>
    fun loadPropertyBackingFieldAnnotations(container: ProtoContainer, proto: PropertyProto): List<AnnotationDescriptorImpl>
    fun loadPropertyDelegateFieldAnnotations(container: ProtoContainer, proto: PropertyProto): List<AnnotationDescriptorImpl>
    fun loadExtensionReceiverParameterAnnotations(container: ProtoContainer, proto: MessageLite, kind: Int): List<AnnotationDescriptorImpl>
    fun loadPropertyConstant(container: ProtoContainer, proto: PropertyProto, expectedType: KotlinType): Any?
    fun loadAnnotationDefaultValue(container: ProtoContainer, proto: PropertyProto, expectedType: KotlinType): Any?
}

open class ProtoContainer(val nameResolver: NameResolver)

class ClassContainer(val classProto: MessageLite, nameResolver: NameResolver) : ProtoContainer(nameResolver)

/** Gives a plain class for an id the module lacks, the same one each time. */
class NotFoundClasses {
    private val classes = HashMap<String, ClassDescriptor>()
    /**
     * A miss gives a class with no type parameters, supertypes or constructors, final and of kind
     * 0, for any id; the library's lookup also takes the count of type parameters the class should
     * have.
     */
    fun getClass(classId: String) = classes.getOrPut(classId) { ClassDescriptor(classId) }
}
