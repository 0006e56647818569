/*
 * Draws one dot per adapter item of an attached RecyclerView and darkens the dot of the first
 * visible item. Scroll events trigger a redraw, and item changes trigger a new measure. The data
 * observer is registered only on the adapter present when attachToRecyclerView runs, and on none
 * if that adapter is null. Before attaching, the view measures to zero width.
 */
package com.ralrofen.common.view.scrollingpagerindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of dots for the pages of a RecyclerView, the current one dark.
 */
class ScrollingPagerIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Dot diameter of 6 dp in pixels; each dot takes a slot twice that wide.
     */
    private val dot = 6 * resources.displayMetrics.density
    private var recyclerView: RecyclerView? = null

    fun attachToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = invalidate()
        })
        // The width follows the item count, so a change of the items measures the dots again.
        recyclerView.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = requestLayout()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = requestLayout()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = requestLayout()
        })
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width is count × 2 × dot whatever the measure spec says; at density 2, ten items give
        // 240 px of width and 12 px of height.
        val count = recyclerView?.adapter?.itemCount ?: 0
        setMeasuredDimension((count * 2 * dot).toInt(), dot.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val count = recyclerView?.adapter?.itemCount ?: 0
        // Only a LinearLayoutManager yields a position; with any other manager, or none, dot 0 is
        // the dark one.
        val current = (recyclerView?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
        for (i in 0 until count) {
            paint.color = if (i == current) Color.DKGRAY else Color.LTGRAY
            // Dot i is centred at dot/2 + i·2·dot, which leaves one dot's width of space after
            // each dot.
            canvas.drawCircle(dot / 2 + i * 2 * dot, dot / 2, dot / 2, paint)
        }
    }
}
