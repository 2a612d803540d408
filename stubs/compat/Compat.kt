// Stands in for an emoji-support library's configuration and font callback, under names no registry serves.
package compat

import android.graphics.Typeface

class EmojiConfig

interface FontCallback {
    fun onTypefaceRetrieved(typeface: Typeface?)

    fun onTypefaceRequestFailed(reason: Int)
}
