package com.ralrofen.libs.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Vertical grid of columns square-ish cells (height = width / cellAspectRatio) in which an item may
 * span several columns and rows, as spanLookup says. Each item takes the first free place,
 * scanning rows from the top and columns from the left.
 */
class SpannedGridLayoutManager(
    context: Context,
    private val spanLookup: GridSpanLookup,
    private val columns: Int,
    private val cellAspectRatio: Float
) : RecyclerView.LayoutManager() {

    fun interface GridSpanLookup {
        fun getSpanInfo(position: Int): SpanInfo
    }

    class SpanInfo(val columnSpan: Int, val rowSpan: Int)

    private val cells = mutableListOf<Rect>()
    private var contentHeight = 0
    private var scroll = 0

    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)

    override fun canScrollVertically() = true

    private fun placeCells() {
        cells.clear()
        val cellWidth = (width - paddingLeft - paddingRight) / columns
        val cellHeight = (cellWidth / cellAspectRatio).toInt()
        val taken = mutableListOf<BooleanArray>()
        fun free(row: Int, col: Int, rowSpan: Int, colSpan: Int): Boolean {
            for (r in row until row + rowSpan) {
                while (taken.size <= r) taken.add(BooleanArray(columns))
                for (c in col until col + colSpan) if (taken[r][c]) return false
            }
            return true
        }
        for (position in 0 until itemCount) {
            val span = spanLookup.getSpanInfo(position)
            val colSpan = span.columnSpan.coerceIn(1, columns)
            val rowSpan = span.rowSpan.coerceAtLeast(1)
            var row = 0
            var col = -1
            while (col < 0) {
                col = (0..columns - colSpan).firstOrNull { free(row, it, rowSpan, colSpan) } ?: -1
                if (col < 0) row++
            }
            for (r in row until row + rowSpan) for (c in col until col + colSpan) taken[r][c] = true
            cells.add(Rect(col * cellWidth, row * cellHeight, (col + colSpan) * cellWidth, (row + rowSpan) * cellHeight))
        }
        contentHeight = taken.size * cellHeight
    }

    /** Under wrap_content the whole content is laid out, so that its height can be measured. */
    private val visibleHeight
        get() = if (heightMode == View.MeasureSpec.EXACTLY) height - paddingTop - paddingBottom else contentHeight

    override fun isAutoMeasureEnabled() = true

    private fun fill(recycler: RecyclerView.Recycler) {
        detachAndScrapAttachedViews(recycler)
        cells.forEachIndexed { position, cell ->
            if (cell.bottom <= scroll || cell.top >= scroll + visibleHeight) return@forEachIndexed
            val view = recycler.getViewForPosition(position)
            addView(view)
            view.layoutParams.width = cell.width()
            view.layoutParams.height = cell.height()
            measureChildWithMargins(view, 0, 0)
            val left = paddingLeft + cell.left
            val top = paddingTop + cell.top - scroll
            layoutDecoratedWithMargins(view, left, top, left + cell.width(), top + cell.height())
        }
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (itemCount == 0) {
            detachAndScrapAttachedViews(recycler)
            cells.clear()
            contentHeight = 0
            scroll = 0
            return
        }
        placeCells()
        scroll = scroll.coerceIn(0, (contentHeight - visibleHeight).coerceAtLeast(0))
        fill(recycler)
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val target = (scroll + dy).coerceIn(0, (contentHeight - visibleHeight).coerceAtLeast(0))
        val consumed = target - scroll
        scroll = target
        fill(recycler)
        return consumed
    }
}
