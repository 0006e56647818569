package com.ralrofen.libs.utils

import android.text.TextPaint
import android.text.style.SuperscriptSpan

// Superscript span that shifts the baseline by an extra offset
class SuperscriptWithTopMarginSpan(private val topMargin: Int) : SuperscriptSpan() {

    /**
     * Applied in both draw and measure so line height matches the drawn offset. Positive values
     * lower the text, since upward is negative.
     */
    override fun updateDrawState(tp: TextPaint) {
        super.updateDrawState(tp)
        tp.baselineShift += topMargin
    }

    override fun updateMeasureState(tp: TextPaint) {
        super.updateMeasureState(tp)
        tp.baselineShift += topMargin
    }

}
