/*
 * A text view that, after each layout, moves its right compound drawable up so the icon lines up
 * with the first line of multi-line text rather than sitting at the vertical centre.
 */
package com.ralrofen.common.util

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * 只设置一个右侧图标的TextView
 */
class ArrowRightTextView @JvmOverloads constructor(context: Context?, attrs: AttributeSet?) :
    AppCompatTextView(context!!, attrs) {

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        handleRightDrawable()
    }

    private fun handleRightDrawable() {
        val rightDrawable = compoundDrawables[2] ?: return
        // 总行数，限制在maxLines里
        val lineCount = lineCount.coerceAtMost(maxLines)
        // 图标上移，使其与第一行对齐
        val offsetY = (
                -1 * (bottom - top - compoundPaddingBottom - compoundPaddingTop) * (1 - (1f / lineCount)
                        ) / 2
                ).toInt()
        // With 90px of content height over 3 lines, offsetY is -90 * (1 - 1/3) / 2 = -30; a single
        // line gives 0, leaving the icon where it was.
        rightDrawable.setBounds(
            0,
            offsetY,
            rightDrawable.intrinsicWidth,
            rightDrawable.intrinsicHeight + offsetY
        )
    }
}
