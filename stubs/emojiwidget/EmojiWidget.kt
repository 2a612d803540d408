// Stands in for an emoji-support library's edit-text helpers, under names no registry serves.
package emojiwidget

import android.text.Editable
import android.text.Spannable
import android.text.Spanned
import android.text.TextWatcher
import android.widget.EditText
import emoji.EmojiSpan

/** The process-wide editable factory that an emoji-aware EditText uses. */
class EmojiEditableFactory : Editable.Factory() {
    companion object {
        @JvmField
        val LOCK = Any()

        @Volatile
        @JvmField
        var instance: EmojiEditableFactory? = null

        /** The layout's change-watcher class, when the platform has it. */
        @JvmField
        var watcherClass: Class<*>? = null
    }
}

/** Follows the edits of one EditText and marks each emoji in the changed range with one EmojiSpan. */
class EmojiTextWatcher(@JvmField val editText: EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        val text = s as? Spannable ?: return
        var i = start
        var last = start + count
        // Emoji in or next to the change may have grown or been cut: they are marked again.
        for (span in text.getSpans(maxOf(start - 1, 0), minOf(start + count + 1, text.length), EmojiSpan::class.java)) {
            i = minOf(i, text.getSpanStart(span))
            last = maxOf(last, text.getSpanEnd(span))
            text.removeSpan(span)
        }
        while (i < last) {
            val end = emojiEnd(text, i)
            if (end > i) text.setSpan(EmojiSpan(), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            i = maxOf(end, i + Character.charCount(Character.codePointAt(text, i)))
        }
    }

    /** The end of the emoji that starts at [i], with what belongs to it, or [i] when none starts there. */
    private fun emojiEnd(s: CharSequence, i: Int): Int {
        val c = Character.codePointAt(s, i)
        if (c <= 0xFFFF || Character.getType(c) != Character.OTHER_SYMBOL.toInt()) return i
        var end = i + Character.charCount(c)
        if (c in 0x1F1E6..0x1F1FF && end < s.length && Character.codePointAt(s, end) in 0x1F1E6..0x1F1FF) end += 2
        while (end < s.length) {
            val next = Character.codePointAt(s, end)
            end = when {
                next == 0xFE0F || next in 0x1F3FB..0x1F3FF -> end + Character.charCount(next)
                next == 0x200D && end + 1 < s.length -> emojiEnd(s, end + 1).takeIf { it > end + 1 } ?: return end
                else -> return end
            }
        }
        return end
    }

    override fun afterTextChanged(s: Editable) {}
}
