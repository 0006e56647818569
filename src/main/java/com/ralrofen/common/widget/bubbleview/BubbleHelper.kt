/*
 * Draws a rounded box with a triangular arrow for the bubble views, and keeps room for the arrow
 * in their padding. Both bubble views call draw from onDraw before super.onDraw, and pass
 * direction changes through setDirectionKeepingPadding so the padding stays in step with the
 * arrow. The box is the view's bounds minus arrowHeight on the arrow's side. The arrow's tip
 * reaches that edge of the view, at the point arrowCenter finds from the target's screen position.
 */
package com.ralrofen.common.widget.bubbleview

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * Draws the bubble of a BubbleStyle view and keeps the padding that leaves room for its arrow.
 */
internal class BubbleHelper(private val view: View) {
    var direction = BubbleStyle.ArrowDirection.None
    var target: View? = null
    var cornerRadius = Utils.dp2px(4).toFloat()
    /**
     * Both the extra padding on the arrow's side and the depth of the arrow from the box edge to
     * its tip.
     */
    val arrowHeight = Utils.dp2px(6)
    private val arrowWidth = Utils.dp2px(12)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val path = Path()

    fun setFillColor(color: Int) {
        paint.color = color
        view.invalidate()
    }

    /** Extra padding on the arrow's side. */
    fun arrowPadding(side: BubbleStyle.ArrowDirection) = if (direction == side) arrowHeight else 0

    /** Points the arrow to [side], moving the arrow's share of the view's padding with it. */
    fun setDirectionKeepingPadding(side: BubbleStyle.ArrowDirection) {
        // The arrow's share is taken off the current padding first, so the caller's own padding
        // survives the switch. Example at density 3 (arrowHeight 18): paddingTop 20 with an Up
        // arrow gives top 2; after switching to Left, top stays 2 and left gains 18.
        val left = view.paddingLeft - arrowPadding(BubbleStyle.ArrowDirection.Left)
        val top = view.paddingTop - arrowPadding(BubbleStyle.ArrowDirection.Up)
        val right = view.paddingRight - arrowPadding(BubbleStyle.ArrowDirection.Right)
        val bottom = view.paddingBottom - arrowPadding(BubbleStyle.ArrowDirection.Down)
        direction = side
        view.setPadding(
            left + arrowPadding(BubbleStyle.ArrowDirection.Left), top + arrowPadding(BubbleStyle.ArrowDirection.Up),
            right + arrowPadding(BubbleStyle.ArrowDirection.Right), bottom + arrowPadding(BubbleStyle.ArrowDirection.Down)
        )
    }

    /** Where the arrow tip sits along its side, in the view's coordinates. */
    private fun arrowCenter(horizontal: Boolean): Float {
        // Without a target the arrow sits at the middle of its side.
        val t = target ?: return if (horizontal) view.width / 2f else view.height / 2f
        val viewLocation = IntArray(2).also { view.getLocationOnScreen(it) }
        val targetLocation = IntArray(2).also { t.getLocationOnScreen(it) }
        // The target's centre in this view's coordinates, from the difference between the two
        // screen positions.
        val center = if (horizontal) targetLocation[0] - viewLocation[0] + t.width / 2f
        else targetLocation[1] - viewLocation[1] + t.height / 2f
        val limit = (if (horizontal) view.width else view.height).toFloat()
        // The tip is kept at least a corner radius plus half the arrow's width from each end, so
        // the arrow's base stays on the straight part of the edge.
        return center.coerceIn(cornerRadius + arrowWidth / 2f, limit - cornerRadius - arrowWidth / 2f)
    }

    fun draw(canvas: Canvas) {
        val w = view.width.toFloat()
        val h = view.height.toFloat()
        val box = RectF(
            arrowPadding(BubbleStyle.ArrowDirection.Left).toFloat(), arrowPadding(BubbleStyle.ArrowDirection.Up).toFloat(),
            w - arrowPadding(BubbleStyle.ArrowDirection.Right), h - arrowPadding(BubbleStyle.ArrowDirection.Down)
        )
        // The path is reused across draws, so it is reset before the new shape is added.
        path.reset()
        path.addRoundRect(box, cornerRadius, cornerRadius, Path.Direction.CW)
        val half = arrowWidth / 2f
        // Each arrow is a triangle whose base lies on the box edge and whose tip lies on the
        // view's edge, arrowHeight further out; it is part of the same path as the box and is
        // filled with the same paint.
        when (direction) {
            BubbleStyle.ArrowDirection.Up -> arrowCenter(true).let {
                path.moveTo(it - half, box.top); path.lineTo(it, 0f); path.lineTo(it + half, box.top)
            }
            BubbleStyle.ArrowDirection.Down -> arrowCenter(true).let {
                path.moveTo(it - half, box.bottom); path.lineTo(it, h); path.lineTo(it + half, box.bottom)
            }
            BubbleStyle.ArrowDirection.Left -> arrowCenter(false).let {
                path.moveTo(box.left, it - half); path.lineTo(0f, it); path.lineTo(box.left, it + half)
            }
            BubbleStyle.ArrowDirection.Right -> arrowCenter(false).let {
                path.moveTo(box.right, it - half); path.lineTo(w, it); path.lineTo(box.right, it + half)
            }
            BubbleStyle.ArrowDirection.None -> {}
        }
        path.close()
        canvas.drawPath(path, paint)
    }
}
