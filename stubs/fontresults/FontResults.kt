// Stands in for a font-loading library's request result and its delivery task, under names no registry serves.
package fontresults

import android.graphics.Typeface
import compat.FontCallback

class TypefaceResult(@JvmField val typeface: Typeface?, @JvmField val resultCode: Int)

/** Hands a retrieved typeface to the callback. */
class TypefaceRunnable(@JvmField val kind: Int, private val callback: FontCallback, private val typeface: Typeface?) : Runnable {
    override fun run() = callback.onTypefaceRetrieved(typeface)
}
