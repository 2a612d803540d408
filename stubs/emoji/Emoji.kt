// Stands in for an emoji-support library's span, metadata and glyph checker, under names no registry serves.
package emoji

import android.text.TextPaint
import java.nio.ByteBuffer

/** Marks the characters of one emoji in an editable text. */
class EmojiSpan

/** A table in a flat binary buffer: fields are found through the vtable that the table points back to. */
class MetadataItem(@JvmField val buffer: ByteBuffer, @JvmField val position: Int) {
    /** The field's offset from the table start, or 0 when the table does not hold it. */
    fun offset(vtableOffset: Int): Int {
        val vtable = position - buffer.getInt(position)
        return if (vtableOffset < buffer.getShort(vtable)) buffer.getShort(vtable + vtableOffset).toInt() else 0
    }
}

class EmojiMetadata(private val item: MetadataItem) {
    /** 0 not yet checked, 1 no glyph, 2 has glyph. */
    @JvmField
    var glyphState = 0

    fun getMetadataItem() = item
}

class GlyphChecker {
    @JvmField
    val paint = TextPaint()

    companion object {
        @JvmField
        val STRING_BUILDER = ThreadLocal<StringBuilder>()
    }
}
