/*
 * Lays out the first child at full width and the other children in a row to its right, then
 * reveals them by scrolling the whole layout horizontally. A touch is taken from the children once
 * a horizontal move passes the touch slop. Dragging scrolls within 0..menuWidth, and on release
 * the row settles open or closed with a 200 ms animation.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.abs

/**
 * A list row whose first child is the content and whose other children are menu buttons hidden on
 * its right; swiping left reveals them.
 */
class ConversationSwipeMenuLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var startScroll = 0
    private var dragging = false
    private var swipeEnable = true
    /**
     * Sum of the measured widths of every child after the first, so it is meaningful only after a
     * measure pass.
     */
    private val menuWidth get() = (1 until childCount).sumOf { getChildAt(it).measuredWidth }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Menu children are measured with no width limit so they keep their natural size.
            val widthSpec = if (i == 0) widthMeasureSpec else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            measureChild(child, widthSpec, heightMeasureSpec)
            height = maxOf(height, child.measuredHeight)
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Example: a 400 px row with buttons of 80 and 100 px lays the children at 0–400,
            // 400–480 and 480–580.
            val w = if (i == 0) r - l else child.measuredWidth
            child.layout(x, 0, x + w, b - t)
            x += w
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                startScroll = scrollX
                dragging = false
            }
            // Only horizontal travel is checked, so a vertical move never starts a drag.
            MotionEvent.ACTION_MOVE -> if (abs(ev.x - downX) > touchSlop) dragging = true
        }
        // When swiping is disabled, the gesture always stays with the children.
        return swipeEnable && dragging
    }

    fun setSwipeEnable(enable: Boolean) {
        swipeEnable = enable
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_MOVE -> {
                // Stops the parent list from taking the gesture back while dragging.
                parent.requestDisallowInterceptTouchEvent(true)
                // The new scroll is the start offset plus how far the finger moved left, clamped;
                // starting closed, moving from x 300 to 250 scrolls 50 px.
                scrollTo((startScroll + downX - event.x).toInt().coerceIn(0, menuWidth), 0)
            }
            // Example: with a 180 px menu, a release past 90 px opens the row, and anything less
            // closes it.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (scrollX > menuWidth / 2) smoothOpen() else smoothClose()
        }
        return true
    }

    fun smoothOpen() = animate(menuWidth)

    fun smoothClose() = animate(0)

    /** Closes at once, without the animation. */
    fun quickClose() = scrollTo(0, 0)

    private fun animate(to: Int) {
        android.animation.ValueAnimator.ofInt(scrollX, to).apply {
            duration = 200
            addUpdateListener { scrollTo(it.animatedValue as Int, 0) }
            start()
        }
    }
}
