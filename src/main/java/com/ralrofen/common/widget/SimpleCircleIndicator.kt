/*
 * Draws pageNum dots across its width and darkens the one at currentPage. setPageNum resets the
 * current page to 0 and measures again; onChange moves the dark dot to the given position and
 * redraws.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A row of page dots; the current page's dot is dark.
 */
class SimpleCircleIndicator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var pageNum = 0
    var currentPage = 0
        private set

    fun setPageNum(num: Int) {
        pageNum = num
        currentPage = 0
        requestLayout()
        invalidate()
    }

    fun onChange(position: Int) {
        currentPage = position
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for a 12 dp slot per page and 12 dp of height, within what the parent allows.
        val dot = 6 * resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize((pageNum * dot * 2).toInt(), widthMeasureSpec),
            resolveSize((dot * 2).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn until a positive page count is set.
        if (pageNum <= 0) return
        // Dots spread evenly over the actual width, with a radius of a quarter of the smaller of
        // slot width and height. Example: 120 px wide, 24 px high and 5 pages give 24 px slots,
        // radius 6 and centres at 12, 36, 60, 84 and 108.
        val step = width.toFloat() / pageNum
        val radius = minOf(step, height.toFloat()) / 4
        for (i in 0 until pageNum) {
            paint.color = if (i == currentPage) Color.DKGRAY else Color.LTGRAY
            canvas.drawCircle(step * i + step / 2, height / 2f, radius, paint)
        }
    }
}
