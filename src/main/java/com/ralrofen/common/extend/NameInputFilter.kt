/*
 * Input filter that accepts inserted text only when every character is an ASCII letter, a digit,
 * '|' or whitespace. Otherwise it drops the whole insertion.
 */
package com.ralrofen.common.extend

import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import java.util.regex.Pattern

/**
 *描述 只允许英文、数字、'|' 和空白字符
 */
class NameInputFilter : InputFilter {
    private val regStr = "[\\da-zA-Z|\\s]+" //普通英文名的正则
    private val mPattern = Pattern.compile(regStr)

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence {
        val sourceText = source.toString()
        val matcher = mPattern.matcher(sourceText)
        // Empty source text, as in a deletion, is allowed even though the regex needs at least one
        // character. Pasting "ab-c" inserts nothing.
        return if (matcher.matches() || TextUtils.isEmpty(sourceText)) {
            sourceText
        } else {//过滤规则中未出现的字符
            ""
        }
    }
}
