// Stands in for an emoji-support library's configuration, font callback and paint helper, under names no registry serves.
package compat

import android.graphics.Typeface

class EmojiConfig

interface FontCallback {
    fun onTypefaceRetrieved(typeface: Typeface?)

    fun onTypefaceRequestFailed(reason: Int)
}

object PaintCompat {
    /** A private-use character that no font draws, the reference for a missing glyph. */
    @JvmField
    val sentinel = "\uDB3F\uDFFD"
}
