/*
 * A LinearLayout drawn as a bubble: each BubbleStyle call is passed to a BubbleHelper, which keeps
 * padding for the arrow and paints the bubble.
 */
package com.ralrofen.common.widget.bubbleview

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class BubbleLinearLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), BubbleStyle {
    private val helper = BubbleHelper(this)

    init {
        // Without this, a layout with no background skips onDraw and the bubble would never be
        // painted.
        setWillNotDraw(false)
    }

    override fun setArrowDirection(direction: BubbleStyle.ArrowDirection) = helper.setDirectionKeepingPadding(direction)

    override fun getArrowDirection() = helper.direction

    override fun setArrowTo(target: View?) {
        helper.target = target
        invalidate()
    }

    override fun setFillColor(color: Int) = helper.setFillColor(color)

    override fun setCornerRadius(radius: Float) {
        helper.cornerRadius = radius
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The bubble is painted first, so anything drawn by super.onDraw and by the children lands
        // on top of it.
        helper.draw(canvas)
        super.onDraw(canvas)
    }
}
