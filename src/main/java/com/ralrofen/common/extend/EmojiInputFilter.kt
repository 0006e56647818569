/*
 * An InputFilter that walks the typed or pasted range one code point at a time and keeps only
 * single-char characters that are not symbols.
 */
package com.ralrofen.common.extend

import android.text.InputFilter
import android.text.Spanned

/**
 * Drops emoji (surrogate pairs, symbols and dingbats) from what is typed or pasted.
 */
class EmojiInputFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val kept = StringBuilder()
        var i = start
        while (i < end) {
            val cp = Character.codePointAt(source, i)
            val type = Character.getType(cp)
            // Any code point above U+FFFF takes two chars and is dropped, as is every OTHER_SYMBOL
            // character.
            if (Character.charCount(cp) == 1 && type != Character.OTHER_SYMBOL.toInt() && type != Character.SURROGATE.toInt()) {
                kept.appendCodePoint(cp)
            }
            i += Character.charCount(cp)
        }
        // Null tells Android to accept the source unchanged; the built text is returned only when
        // something was removed.
        return if (kept.length == end - start) null else kept
    }
}
