package com.ralrofen.common.widget.bubbleview

import android.view.View

/**
 * A view drawn as a bubble: a rounded box with an arrow on one side, pointing at a target view.
 */
interface BubbleStyle {
    enum class ArrowDirection { None, Left, Up, Right, Down }

    fun setArrowDirection(direction: ArrowDirection)

    fun getArrowDirection(): ArrowDirection

    /** Points the arrow at the middle of the target along the arrow's side. */
    fun setArrowTo(target: View?)

    fun setFillColor(color: Int)

    fun setCornerRadius(radius: Float)
}
