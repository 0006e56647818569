/*
 * Builds styled text by appending plain runs and attaching the clickable span produced by a
 * configuration block to exactly the characters just appended. build returns the live builder, so
 * later calls still change what it returned.
 */
package com.ralrofen.common.util

import android.text.Spannable
import android.text.SpannableStringBuilder

class MasonSpannableStringBuilderImpl : MasonSpannableStringBuilder {
    private val builder = SpannableStringBuilder()
    override fun addText(
        text: String,
        addTextNeedSpace: Boolean,
        method: (MasonSpanBuilder.() -> Unit)?
    ) {
        // A separator space is added only between runs, never before the first one.
        if (builder.isNotEmpty() && addTextNeedSpace) {
            builder.append(" ")
        }
        // The start and end offsets bracket only the new text, so the span never covers the
        // separator space.
        val startLength = builder.length
        builder.append(text)
        val endLength = builder.length
        DslSpanBuilderImpl().apply {
            if (method != null) method()
        }.masonClickableSpan?.also { span ->
            builder.setSpan(span, startLength, endLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    override fun addTextByIndex(
        text: String,
        start: Int,
        end: Int,
        addTextNeedSpace: Boolean,
        method: (MasonSpanBuilder.() -> Unit)?,
    ) {
        // start must not exceed end and end must not exceed text.length, or substring throws.
        val dropTextStr = text.substring(start, end)
        val target = listOf(text.substring(0, start), text.substring(end))

        builder.append(target[0])
        // Because the prefix was already appended, a requested space goes between prefix and
        // slice; e.g. "abcdef" with start 2 and end 4 gives "ab cdef" with the span on "cd" only.
        addText(
            text = dropTextStr,
            addTextNeedSpace = addTextNeedSpace,
            method = method
        )
        builder.append(target[1])
    }

    fun build() = builder
}
