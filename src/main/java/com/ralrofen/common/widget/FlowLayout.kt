/*
 * Places children left to right in lines that wrap when the next child would pass the available
 * width, and can show only the first maxLines lines. onMeasure and onLayout repeat the same
 * wrapping walk, so they must stay in step. onMeasure also records how many children fell on each
 * line.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

/**
 * Lays its children out left to right, wrapping to a new line when a child does not fit.
 */
class FlowLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /** Lines shown; children on later lines take no space. */
    private var maxLines = Int.MAX_VALUE

    /** The number of children on each line of the last measure, hidden lines included. */
    private val lineNumList = mutableListOf<Int>()

    /**
     * Requests a new layout only when the line limit actually changes.
     */
    fun specifyLines(lines: Int) {
        if (lines == maxLines) return
        maxLines = lines
        requestLayout()
    }

    fun getLineNumList(): List<Int> = lineNumList

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width left for children; with an unspecified spec of size 0, every child after the first
        // wraps.
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var lineHeight = 0
        var widest = 0
        var line = 0
        lineNumList.clear()
        lineNumList.add(0)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // A child starts a new line only if it does not fit and the line already holds
            // something, so a child wider than the space sits alone on its line.
            if (x > 0 && x + w > maxWidth) {
                y += lineHeight
                x = 0
                lineHeight = 0
                line++
                lineNumList.add(0)
            }
            x += w
            lineNumList[line]++
            if (line >= maxLines) continue
            widest = maxOf(widest, x)
            lineHeight = maxOf(lineHeight, h)
        }
        // With no visible children, the list ends up empty rather than holding a single zero.
        if (lineNumList[0] == 0) lineNumList.clear()
        setMeasuredDimension(
            resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(y + lineHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxWidth = r - l - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var lineHeight = 0
        var line = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            if (x > 0 && x + w > maxWidth) {
                y += lineHeight
                x = 0
                lineHeight = 0
                line++
            }
            // Children on hidden lines get an empty frame at the origin, so they take up no space.
            if (line >= maxLines) {
                child.layout(0, 0, 0, 0)
                x += w
                continue
            }
            // Margins offset the child inside its slot, and the slot width includes both margins.
            val left = paddingLeft + x + lp.leftMargin
            val top = paddingTop + y + lp.topMargin
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x += w
            lineHeight = maxOf(lineHeight, h)
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet?) = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams() = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?) = p?.let { MarginLayoutParams(it) } ?: generateDefaultLayoutParams()

    /**
     * Children must carry MarginLayoutParams because both passes cast to them.
     */
    override fun checkLayoutParams(p: LayoutParams?) = p is MarginLayoutParams
}
