package com.ralrofen.libs.extend

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Space between the items of a linear list: space between neighbours, and the start and end
 * spaces before the first and after the last item when includeStart / includeEnd are set.
 */
fun RecyclerView.addLinearItemDecoration(
    isHorizontal: Boolean = false,
    space: Int = 0,
    includeStart: Boolean = false,
    includeEnd: Boolean = false,
    startSpace: Int = space,
    endSpace: Int = space
) {
    addItemDecoration(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            if (position == RecyclerView.NO_POSITION) return
            val last = position == state.itemCount - 1
            val before = if (position == 0) (if (includeStart) startSpace else 0) else space
            val after = if (last && includeEnd) endSpace else 0
            if (isHorizontal) outRect.set(before, 0, after, 0) else outRect.set(0, before, 0, after)
        }
    })
}

/**
 * Space between the cells of a grid: spanSpace between columns, lineSpace between rows. With
 * includeEdge the left and right edges get spanSpace too; includeTop and includeBottom add
 * lineSpace above the first and below the last row.
 */
fun RecyclerView.addGridItemDecoration(
    spanSpace: Int,
    lineSpace: Int = spanSpace,
    includeEdge: Boolean = false,
    includeTop: Boolean = false,
    includeBottom: Boolean = false
) {
    addItemDecoration(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            if (position == RecyclerView.NO_POSITION) return
            val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
            val column = position % spanCount
            if (includeEdge) {
                outRect.left = spanSpace - column * spanSpace / spanCount
                outRect.right = (column + 1) * spanSpace / spanCount
            } else {
                outRect.left = column * spanSpace / spanCount
                outRect.right = spanSpace - (column + 1) * spanSpace / spanCount
            }
            val firstRow = position < spanCount
            val lastRow = position / spanCount == (state.itemCount - 1) / spanCount
            outRect.top = if (firstRow) (if (includeTop) lineSpace else 0) else lineSpace
            outRect.bottom = if (lastRow && includeBottom) lineSpace else 0
        }
    })
}
