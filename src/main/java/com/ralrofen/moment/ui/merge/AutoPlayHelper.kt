/*
 * Each time the list stops scrolling, this finds the first on-screen row whose clVideo view is at
 * least 90% inside the RecyclerView and passes that row's adapter position to onPlay. The scroll
 * listener is registered once, in init, when the helper is built. startPlay then walks the visible
 * rows and stores each shown clVideo's visible percentage in an array, at the row's offset from
 * the first visible row. Rows without a shown clVideo leave their slot null.
 */
package com.ralrofen.moment.ui.merge

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.moment.R

class AutoPlayHelper(private val recyclerView: RecyclerView, private val onPlay: (playPosition: Int) -> Unit) {
    init {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // 停止滑动时尝试播放
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    startPlay()
                }
            }
        })
    }
    private fun startPlay() {
        // The cast throws if the list uses any layout manager other than a LinearLayoutManager or
        // one of its subclasses.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val firstItem = layoutManager.findFirstVisibleItemPosition()
        val lastItem = layoutManager.findLastVisibleItemPosition()
        val itemCount = lastItem - firstItem + 1
        val visibleHeightMap = arrayOfNulls<Pair<Int,Int>>(itemCount)
        var i = firstItem
        while (i <= lastItem) { // 遍历屏幕内的ItemView，计算可见高度
            val holder: RecyclerView.ViewHolder? = recyclerView.findViewHolderForAdapterPosition(i)
            val viewById = holder?.itemView?.findViewById<ConstraintLayout>(R.id.clVideo)
            if (viewById == null || viewById.visibility != View.VISIBLE) {
                // A visible row without a shown clVideo view is skipped, and the search goes on
                // with the next row.
                i++
                continue
            }
            val location = IntArray(2)
            val items = IntArray(2)
            viewById.getLocationOnScreen(location)
            recyclerView.getLocationOnScreen(items)
            // Both positions are screen coordinates, so itemTop is clVideo's top measured from the
            // list's top edge; a negative value means the video is clipped at the top.
            val itemTop = location[1] - items[1]
            // 计算可见高度比例，并记录
            if (itemTop < 0) { // 部分不可见
                // Example: height 400 and itemTop -60 give 340*100/400 = 85, which is below the 90
                // cutoff.
                visibleHeightMap[i - firstItem] = Pair(i, (itemTop + viewById.height) * 100 / viewById.height)
            } else if (itemTop + viewById.height < recyclerView.height) { // 全部可见
                visibleHeightMap[i - firstItem] = Pair(i, 100)
            } else { // 部分不可见
                // Example: list height 1000, itemTop 700 and height 400 give 300*100/400 = 75.
                visibleHeightMap[i - firstItem] = Pair(i, (recyclerView.height - itemTop) * 100 / viewById.height)
            }
            i++
        }
        // 取第一个可见比例不低于90%的项
        val selectedItem =
            visibleHeightMap.firstOrNull { (it?.second ?: 0) >= 90 }

        selectedItem?.let {
            onPlay(it.first)
        }
    }
}
