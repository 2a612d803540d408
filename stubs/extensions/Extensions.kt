// Stands in for a metadata format's extension helpers, under names no registry serves.
package extensions

import protobuf.Extension
import protobuf.MessageLite

object ExtensionUtil {
    fun getExtensionOrNull(proto: MessageLite, extension: Extension) = proto.getExtension(extension)
}
