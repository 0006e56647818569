/*
 * Snap helper for a RecyclerView that settles the item whose start edge is nearest a fixed offset,
 * leftPosition, instead of the list start. For a LinearLayoutManager, findSnapView picks that
 * child. calculateDistanceToFinalSnap returns how far to scroll so the child's start lands at the
 * offset. findTargetSnapPosition wraps fling targets into the adapter range.
 */
package com.ralrofen.module_center

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

class LoopPagerSnapHelper @JvmOverloads constructor(private val leftPosition: Int = 0) : PagerSnapHelper() {

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        // PagerSnapHelper picks the target from the fling velocity, before the position is
        // wrapped.
        val targetPos = super.findTargetSnapPosition(layoutManager, velocityX, velocityY)

        // Wraps the target into the adapter range, e.g. 12 % 10 = 2. NO_POSITION (-1) stays -1. An
        // itemCount of 0 gives NO_POSITION.
        val itemCount = layoutManager.itemCount
        if (itemCount == 0) {
            return RecyclerView.NO_POSITION
        }
        return targetPos % itemCount
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager?): View? {
        return if (layoutManager is LinearLayoutManager) findView(layoutManager) else super.findSnapView(layoutManager)
    }

    private fun findView(layoutManager: LinearLayoutManager): View? {
        val childCount = layoutManager.childCount
        if (childCount == 0) {
            return null
        }
        // Chooses the attached child whose raw left, padding not subtracted, is closest to
        // leftPosition; on a tie, the earlier child wins because of the strict less-than.
        val leftPosition = this.leftPosition
        var minValue = Integer.MAX_VALUE
        var minValueView: View? = null

        for (i in 0..childCount) {
            val view = layoutManager.getChildAt(i)
            view?.let {
                val value = Math.abs(it.left - leftPosition)
                if (value < minValue) {
                    minValue = value
                    minValueView = it
                }
            }
        }

        return minValueView
    }

    /**
     * Each axis gets a distance only if the layout manager scrolls along it; the other axis stays
     * 0.
     */
    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val out = IntArray(2)
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager))
        } else {
            out[0] = 0
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToStart(targetView, getVerticalHelper(layoutManager))
        } else {
            out[1] = 0
        }

        return out
    }

    /**
     * 计算view的top/left与左侧设定位置的差值
     */
    private fun distanceToStart(targetView: View, helper: OrientationHelper): Int {
        // Positive means the view sits past the offset, e.g. decorated start 150, padding 20 and
        // leftPosition 30 give 100 to scroll forward.
        return helper.getDecoratedStart(targetView) - helper.startAfterPadding - leftPosition
    }

    /**
     * 获取水平方向的OrientationHelper
     */
    private fun getHorizontalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        // 此帮助类用戶快速获取view的尺寸参数、已经前后左右的边界、大小，可以兼容其他排列方式，这里使用的是横向布局
        return OrientationHelper.createHorizontalHelper(layoutManager)
    }

    /**
     * 获取垂直方向的OrientationHelper
     */
    private fun getVerticalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        return OrientationHelper.createVerticalHelper(layoutManager)
    }
}
