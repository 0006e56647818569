/*
 * A single-line TextView whose overflowing text scrolls only while it is selected. startAnim and
 * stopAnim switch the selection.
 */
package com.ralrofen.common.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * One-line text that scrolls sideways while animating.
 */
class CustomMarqueeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.MARQUEE
        // -1 repeats the marquee forever.
        marqueeRepeatLimit = -1
    }

    fun setText(text: String?) {
        super.setText(text)
    }

    /**
     * A marquee runs only while the view is selected (or focused).
     */
    fun startAnim() {
        isSelected = true
    }

    fun stopAnim() {
        isSelected = false
    }
}
