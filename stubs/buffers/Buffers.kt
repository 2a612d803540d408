// Stands in for a media library's growable byte buffer and its reader, under names no registry serves.
package buffers

class Buffer(@JvmField var data: ByteArray = ByteArray(0))

class BufferReader(@JvmField val buffer: Buffer)
