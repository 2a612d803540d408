// Stands in for a type library's built-ins metadata protocol, under names no registry serves.
package builtinsproto

import serializer.SerializerExtensionProtocol

class BuiltInsProtocol : SerializerExtensionProtocol()
