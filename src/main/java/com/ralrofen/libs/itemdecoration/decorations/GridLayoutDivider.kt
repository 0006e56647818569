/*
 * Sets the gaps around the cells of a RecyclerView grid as item offsets. The Builder collects the
 * thicknesses and edge flags, and the decoration keeps a reference to it and reads its fields on
 * every layout pass. The column, taken from the adapter position, sets the left and right offsets,
 * and the row decides whether the top and bottom gaps apply.
 */
package com.ralrofen.libs.itemdecoration.decorations

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Gaps of a grid: dividerThickness between rows, sideDividerThickness between columns. The outer
 * edges get the same gaps when their draw flags are set.
 */
class GridLayoutDivider private constructor(private val builder: Builder) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        // A layout manager other than a GridLayoutManager is treated as one column.
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val column = position % spanCount
        val side = builder.sideThickness
        // With spanCount 3 and side 30, the columns get left/right of 30/10, 20/20 and 10/30, so
        // every gap, the outer ones included, is 30.
        if (builder.lrEdges) {
            outRect.left = side - column * side / spanCount
            outRect.right = (column + 1) * side / spanCount
        } else {
            // With the same numbers and no outer gap, the columns get 0/20, 10/10 and 20/0, so the
            // gaps between columns are still 30.
            outRect.left = column * side / spanCount
            outRect.right = side - (column + 1) * side / spanCount
        }
        val firstRow = position < spanCount
        // The last row is the one holding the last item: with 7 items and 3 columns it is the row
        // of position 6.
        val lastRow = position / spanCount == (state.itemCount - 1) / spanCount
        outRect.top = if (!firstRow || builder.topEdge) builder.thickness else 0
        outRect.bottom = if (lastRow && builder.bottomEdge) builder.thickness else 0
    }

    class Builder {
        internal var thickness = 0
        internal var sideThickness = 0
        internal var lrEdges = false
        internal var topEdge = false
        internal var bottomEdge = false

        fun setDividerThickness(thickness: Int) = apply { this.thickness = thickness }

        fun setSideDividerThickness(thickness: Int) = apply { sideThickness = thickness }

        fun drawLREdgesDivider(draw: Boolean) = apply { lrEdges = draw }

        fun drawTopEdgeDivider(draw: Boolean) = apply { topEdge = draw }

        fun drawBottomEdgeDivider(draw: Boolean) = apply { bottomEdge = draw }

        fun build() = GridLayoutDivider(this)
    }
}
