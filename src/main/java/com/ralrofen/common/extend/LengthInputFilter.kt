/*
 * Input filter that limits text to a maximum length, cuts inserted text down to the room that is
 * left, and never splits a surrogate pair.
 */
package com.ralrofen.common.extend

import android.text.InputFilter
import android.text.Spanned

class LengthInputFilter : InputFilter {
    private var mMax: Int
    private var trimLength = 0

    fun getMaxLength() = mMax + trimLength

    constructor(max: Int) {
        mMax = max
    }

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        trimLength = dest.length - dest.toString().length
        // The room left is the max minus the characters that stay after the replaced range is
        // removed. With max 10, a dest length of 8 and 2 characters replaced, keep is 10 - 6 = 4.
        var keep = mMax + trimLength - (dest.length - (dend - dstart))

        if (keep <= 0) {
            return ""
        } else if (keep >= end - start) {
            return null // keep original
        } else {
            keep += start
            // If the cut would end on a high surrogate, it steps back one character. If nothing is
            // left after that, it inserts nothing.
            if (Character.isHighSurrogate(source[keep - 1])) {
                --keep
                if (keep == start) {
                    return ""
                }
            }
            return source.subSequence(start, keep)
        }
    }
}
