package com.ralrofen.common.util

import android.widget.TextView
import com.ralrofen.common.extend.MasonLinkMovementMethod

/**
 * Appends the pieces of a text; each may get a span through [MasonSpanBuilder].
 */
interface MasonSpannableStringBuilder {
    fun addText(text: String, addTextNeedSpace: Boolean = false, method: (MasonSpanBuilder.() -> Unit)? = null)

    fun addTextByIndex(text: String, start: Int, end: Int, addTextNeedSpace: Boolean = false,
                       method: (MasonSpanBuilder.() -> Unit)? = null)
}

/**
 * Sets the text built by [init]; its clickable pieces answer touches.
 */
fun TextView.buildSpannableString(init: MasonSpannableStringBuilder.() -> Unit) {
    setOnTouchListener(MasonLinkMovementMethod.instance)
    text = MasonSpannableStringBuilderImpl().apply(init).build()
}

@JvmName("buildSpannableStringOf")
fun buildSpannableString(textView: TextView, init: MasonSpannableStringBuilder.() -> Unit) =
    textView.buildSpannableString(init)
