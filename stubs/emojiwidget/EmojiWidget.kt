// Stands in for an emoji-support library's edit-text helpers, under names no registry serves.
package emojiwidget

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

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

/** Follows the edits of one EditText. */
class EmojiTextWatcher(@JvmField val editText: EditText) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {}
}
