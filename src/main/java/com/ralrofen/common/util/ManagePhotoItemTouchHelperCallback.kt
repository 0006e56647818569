/*
 * An ItemTouchHelper.Callback for dragging only. Swipe flags are always 0. The adapter decides
 * which positions can be picked up and which positions can be dropped onto. It also hears each
 * step of a move and the end of the drag.
 */
package com.ralrofen.common.util

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Lets a grid be reordered by long-press dragging; the adapter says which items may move and
 * hears each move and the drop.
 */
class ManagePhotoItemTouchHelperCallback(private val adapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {

    interface ItemTouchHelperAdapter {
        fun onItemMove(fromPosition: Int, toPosition: Int)
        fun canDrag(position: Int): Boolean
        fun onClearView()
    }

    /**
     * A draggable item may move in all four directions, which suits a grid. Any other item gets no
     * drag flags, so it cannot be picked up.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val drag = if (adapter.canDrag(viewHolder.adapterPosition))
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT else 0
        return makeMovementFlags(drag, 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // A fixed target refuses the swap, so fixed items keep their places. Returning true tells
        // ItemTouchHelper the move took place, so onItemMove must move the data and notify the
        // adapter.
        if (!adapter.canDrag(target.adapterPosition)) return false
        adapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    /**
     * Runs once the drag or its animation ends; super resets the view first, then the adapter
     * hears of the drop.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        adapter.onClearView()
    }
}
