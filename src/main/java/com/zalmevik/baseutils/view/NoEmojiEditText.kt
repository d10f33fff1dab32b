/*
 * An input filter on every instance removes emoji as text is typed or pasted.
 */
package com.zalmevik.baseutils.view

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import android.widget.EditText

/** An EditText that drops emoji (and other pictographs) from what is typed or pasted. */
open class NoEmojiEditText(context: Context, attrs: AttributeSet) : EditText(context, attrs) {
    init {
        // Added to the existing filters, so limits such as maxLength still apply.
        filters = filters + InputFilter { source, start, end, _, _, _ ->
            val kept = StringBuilder()
            var i = start
            while (i < end) {
                // Walks by code point, so a surrogate pair is kept or dropped whole.
                val cp = Character.codePointAt(source, i)
                if (!isEmoji(cp)) kept.appendCodePoint(cp)
                i += Character.charCount(cp)
            }
            // null keeps the source untouched; otherwise the filtered text replaces it.
            if (kept.length == end - start) null else kept
        }
    }

    private fun isEmoji(cp: Int): Boolean = Character.isSupplementaryCodePoint(cp) && Character.getType(cp) == Character.OTHER_SYMBOL.toInt() ||
        cp in 0x2600..0x27BF || cp == 0xFE0F || cp == 0x200D || Character.getType(cp) == Character.SURROGATE.toInt()
}
