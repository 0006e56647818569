/*
 * Implements MasonSpanBuilder by building, on each config call, a MasonClickableSpan from the
 * given style options. The field stays null until config runs, and a null onClick becomes a no-op.
 */
package com.ralrofen.common.util

class DslSpanBuilderImpl : MasonSpanBuilder {
    var masonClickableSpan:MasonClickableSpan?=null

    override fun config(
        color: Int,
        useUnderLine: Boolean,
        isBold: Boolean,
        underlineColor: Int,
        fontRes: Int?,
        onClick: (() -> Unit)?
    ) {
        masonClickableSpan=MasonClickableSpan(
            mColor = color,
            isUnderlineText = useUnderLine,
            isBold = isBold,
            fontRes = fontRes,
            underlineColor = underlineColor,
            click = onClick ?: {}
        )

    }
}
