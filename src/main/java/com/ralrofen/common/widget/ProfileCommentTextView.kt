/*
 * Truncates long text to the visible part of the last allowed line plus "...". The cut is made
 * inside onDraw once the layout has at least maxLines lines.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.graphics.Canvas
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class ProfileCommentTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int = 0
) : AppCompatTextView(context, attrs, defStyle) {

    private val threeDots = "..."
    private val threeDotsLength = threeDots.length

    private var mSpannableStringBuilder: SpannableStringBuilder? = null

    override fun onDraw(canvas: Canvas) {
        layout.run {
            val endPosition: Int
            if (lineCount >= maxLines) {
                val originText = this@ProfileCommentTextView.text
                endPosition = getLineVisibleEnd(maxLines - 1)
                // This needs room for the dots and text that runs past the visible end; once the
                // shortened text fits, the check fails and the text is kept.
                if (endPosition >= threeDotsLength && originText.length > endPosition) {
                    // One builder is reused across draws and created on first use.
                    mSpannableStringBuilder?.clear()?:let { mSpannableStringBuilder = SpannableStringBuilder() }
                    // Keeps text up to three chars before the last allowed line's end, then adds
                    // "...": an end of 40 gives 37 chars plus dots, 40 in all.
                    mSpannableStringBuilder!!.append(originText.subSequence(0, endPosition - threeDotsLength))
                        .append(threeDots)
                    this@ProfileCommentTextView.text = mSpannableStringBuilder!!
                }
            }
            super.onDraw(canvas)
        }

    }
}
