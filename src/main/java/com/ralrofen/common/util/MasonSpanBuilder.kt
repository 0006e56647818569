package com.ralrofen.common.util

import android.graphics.Color
import androidx.annotation.ColorInt

/**
 * Styles one piece of a built text: its colour, underline, weight or font, and its click.
 */
interface MasonSpanBuilder {
    fun config(
        @ColorInt color: Int,
        useUnderLine: Boolean = false,
        isBold: Boolean = false,
        @ColorInt underlineColor: Int = Color.parseColor("#0F0F0F"),
        fontRes: Int? = null,
        onClick: (() -> Unit)? = null
    )
}
