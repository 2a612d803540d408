// Stands in for a type library's descriptor implementations, under names no registry serves.
package descriptorimpl

import types.KotlinType

interface ConstructorDescriptor

interface NamedDescriptor {
    fun getName(): String
}

class ConstructorImpl(private val valueParameters: List<ValueParameterImpl>) : ConstructorDescriptor {
    fun getValueParameters() = valueParameters
}

class ValueParameterImpl(private val name: String, private val type: KotlinType) : NamedDescriptor {
    override fun getName() = name
    fun getType() = type
}
