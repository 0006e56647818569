/*
 * Draws section headers for a vertical RecyclerView from the group names a StickyGroupListener
 * returns. getItemOffsets leaves room above each item, and onDrawOver paints the headers into that
 * room. The topmost visible child always gets a header at the top of the list, so the current
 * group stays visible. Builder sets the sizes and colours before build(); the paints are made once
 * from those values, so Builder changes made after build() are not applied.
 */
package com.ralrofen.common.stickeydecoration

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Group headers for a vertical list: each group's first item gets a header above it, and the
 * header of the group at the top stays pinned while the list scrolls.
 */
class StickyDecoration private constructor(private val builder: Builder) : RecyclerView.ItemDecoration() {

    private val backgroundPaint = Paint().apply { color = builder.groupBackground }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = builder.groupTextColor
        textSize = builder.groupTextSize.toFloat()
        typeface = builder.typeface
    }

    /**
     * Negative positions, such as NO_POSITION (-1), have no group, so the listener is never asked
     * for them.
     */
    private fun name(position: Int) = if (position < 0) null else builder.listener.getGroupName(position)

    /**
     * With the names A, A, B, position 2 is first in its group because its name differs from
     * position 1's. Position 0 short-circuits, so it never looks up position -1.
     */
    private fun isFirstInGroup(position: Int) = position == 0 || name(position) != name(position - 1)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Items with no group name keep a zero offset. The first item of a group gets a full
        // header's height above it; the other items get divideHeight.
        if (position == RecyclerView.NO_POSITION || name(position).isNullOrEmpty()) return
        outRect.top = if (isFirstInGroup(position)) builder.groupHeight else builder.divideHeight
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            val group = name(position)
            if (group.isNullOrEmpty()) continue
            // The first visible child gets the pinned header, even when it is not the first item
            // of its group.
            if (i == 0) {
                // The pinned header is pushed up by the next group's header.
                var bottom = builder.groupHeight
                val next = parent.getChildAt(1)
                if (next != null && isFirstInGroup(parent.getChildAdapterPosition(next))) {
                    // With groupHeight 120 and the next group's first item at top 200, its header
                    // spans 80 to 200. The bottom becomes min(120, 80) = 80, so the pinned header
                    // spans -40 to 80 and slides up ahead of the next one. Only the second visible
                    // child is checked.
                    bottom = minOf(bottom, next.top - builder.groupHeight)
                }
                drawHeader(c, group, left, bottom - builder.groupHeight, right, bottom)
            } else if (isFirstInGroup(position)) {
                // Other headers fill the gap that getItemOffsets left directly above the child.
                drawHeader(c, group, left, child.top - builder.groupHeight, right, child.top)
            }
        }
    }

    private fun drawHeader(c: Canvas, group: String, left: Int, top: Int, right: Int, bottom: Int) {
        c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), backgroundPaint)
        val fm = textPaint.fontMetrics
        // Ascent is negative, so this centres the glyphs vertically. For a box from 0 to 120 with
        // ascent -37 and descent 10, the baseline is 60 + 13.5 = 73.5.
        val baseline = (top + bottom) / 2f - (fm.ascent + fm.descent) / 2f
        c.drawText(group, (left + builder.textSideMargin).toFloat(), baseline, textPaint)
    }

    class Builder(internal val listener: StickyGroupListener) {
        /**
         * All sizes are in pixels; groupHeight must match the offset reserved in getItemOffsets.
         */
        internal var groupHeight = 120
        internal var divideHeight = 0
        internal var groupBackground = Color.LTGRAY
        internal var groupTextColor = Color.BLACK
        internal var groupTextSize = 40
        internal var textSideMargin = 10
        internal var typeface: Typeface? = null

        fun setGroupHeight(height: Int) = apply { groupHeight = height }
        fun setDivideHeight(height: Int) = apply { divideHeight = height }
        fun setGroupBackground(color: Int) = apply { groupBackground = color }
        fun setGroupTextColor(color: Int) = apply { groupTextColor = color }
        fun setGroupTextSize(size: Int) = apply { groupTextSize = size }
        fun setTextSideMargin(margin: Int) = apply { textSideMargin = margin }
        fun setGroupTextTypeface(typeface: Typeface?) = apply { this.typeface = typeface }
        fun build() = StickyDecoration(this)
    }
}
