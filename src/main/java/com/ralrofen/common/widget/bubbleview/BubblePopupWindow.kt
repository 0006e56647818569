/*
 * Places a popup next to an anchor view and points the bubble view's arrow at it. The direction
 * overload picks a RelativePos and applies the margin along the axis that leads away from the
 * anchor. The RelativePos overload sets the arrow direction and target on bubbleView and measures
 * the content without limits. It then works out a position from the anchor's screen location,
 * clamps x inside the screen padding and shows the window there.
 */
package com.ralrofen.common.widget.bubbleview

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

/**
 * A popup holding a bubble view, placed next to an anchor with the bubble's arrow pointing at it.
 * Touching outside closes it.
 */
class BubblePopupWindow(contentView: View, private val bubbleView: BubbleStyle) :
    PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {

    /**
     * Smallest gap kept between the popup and the left and right screen edges; y is not clamped.
     */
    private var padding = Utils.dp2px(8)

    init {
        // A background drawable together with outside-touchable and focusable lets a touch outside
        // the window dismiss it.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isOutsideTouchable = true
        isFocusable = true
    }

    /** The least distance kept from the screen edges. */
    fun setPadding(padding: Int) {
        this.padding = padding
    }

    /** Shows the bubble on the arrow's far side of the anchor: an Up arrow puts it below. */
    fun showArrowTo(anchor: View, direction: BubbleStyle.ArrowDirection, margin: Int = 0) {
        val pos = when (direction) {
            BubbleStyle.ArrowDirection.Up -> RelativePos(RelativePos.CENTER_HORIZONTAL, RelativePos.BELOW)
            BubbleStyle.ArrowDirection.Down -> RelativePos(RelativePos.CENTER_HORIZONTAL, RelativePos.ABOVE)
            BubbleStyle.ArrowDirection.Left -> RelativePos(RelativePos.TO_RIGHT_OF, RelativePos.CENTER_VERTICAL)
            BubbleStyle.ArrowDirection.Right -> RelativePos(RelativePos.TO_LEFT_OF, RelativePos.CENTER_VERTICAL)
            BubbleStyle.ArrowDirection.None -> RelativePos(RelativePos.CENTER_HORIZONTAL, RelativePos.BELOW)
        }
        // The margin goes along the arrow's axis: for Up and Down it is vertical space from the
        // anchor, for Left and Right it is horizontal.
        val vertical = direction == BubbleStyle.ArrowDirection.Up || direction == BubbleStyle.ArrowDirection.Down
        showArrowTo(anchor, pos, if (vertical) 0 else margin, if (vertical) margin else 0)
        // None is placed below the anchor, which the other overload turns into an Up arrow, so the
        // arrow is set back to None after the popup is shown.
        if (direction == BubbleStyle.ArrowDirection.None) bubbleView.setArrowDirection(BubbleStyle.ArrowDirection.None)
    }

    fun showArrowTo(anchor: View, relativePos: RelativePos, marginH: Int = 0, marginV: Int = 0) {
        // The arrow direction follows from the position, checking the vertical relation first: a
        // popup below the anchor points Up, one to its right points Left. A position that is only
        // centred or aligned on both axes gets no arrow.
        bubbleView.setArrowDirection(
            when {
                relativePos.verticalRelate == RelativePos.BELOW -> BubbleStyle.ArrowDirection.Up
                relativePos.verticalRelate == RelativePos.ABOVE -> BubbleStyle.ArrowDirection.Down
                relativePos.horizontalRelate == RelativePos.TO_RIGHT_OF -> BubbleStyle.ArrowDirection.Left
                relativePos.horizontalRelate == RelativePos.TO_LEFT_OF -> BubbleStyle.ArrowDirection.Right
                else -> BubbleStyle.ArrowDirection.None
            }
        )
        bubbleView.setArrowTo(anchor)
        val content = contentView
        // The popup's size is needed to place it, so the content is measured before showing; the
        // arrow padding set above is already part of that size.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val w = content.measuredWidth
        val h = content.measuredHeight
        val location = IntArray(2).also { anchor.getLocationOnScreen(it) }
        val screenWidth = anchor.resources.displayMetrics.widthPixels
        val x = when (relativePos.horizontalRelate) {
            RelativePos.ALIGN_LEFT -> location[0] + marginH
            RelativePos.TO_RIGHT_OF -> location[0] + anchor.width + marginH
            RelativePos.TO_LEFT_OF -> location[0] - w - marginH
            RelativePos.ALIGN_RIGHT -> location[0] + anchor.width - w - marginH
            else -> location[0] + (anchor.width - w) / 2 + marginH
        }.coerceIn(padding, maxOf(padding, screenWidth - w - padding))
        val y = when (relativePos.verticalRelate) {
            RelativePos.ABOVE -> location[1] - h - marginV
            RelativePos.BELOW -> location[1] + anchor.height + marginV
            RelativePos.ALIGN_TOP -> location[1] + marginV
            RelativePos.ALIGN_BOTTOM -> location[1] + anchor.height - h - marginV
            else -> location[1] + (anchor.height - h) / 2 + marginV
        }
        // x and y are screen coordinates, so START or TOP gravity puts the window's top-left
        // corner at that point.
        showAtLocation(anchor, Gravity.START or Gravity.TOP, x, y)
    }
}
