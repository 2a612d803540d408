// Stands in for a media library's source, listener and encryption-pattern helper, under names no registry serves.
package media

import android.media.MediaCodec

interface MediaSource

interface MediaListener

object CryptoPatterns {
    /** An empty pattern: no blocks encrypted, none skipped. */
    @JvmStatic
    fun newPattern() = MediaCodec.CryptoInfo.Pattern(0, 0)
}
