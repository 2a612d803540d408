// Stands in for a media library's in-stream event message, under a name no registry serves.
package events

class EventMessage(
    @JvmField val schemeIdUri: String,
    @JvmField val value: String?,
    @JvmField val durationMs: Long,
    @JvmField val id: Long,
    @JvmField val messageData: ByteArray
)
