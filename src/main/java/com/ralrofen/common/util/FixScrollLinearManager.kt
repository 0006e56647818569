/*
 * A LinearLayoutManager that remembers each laid-out item's height by adapter position and sums
 * those heights to report a vertical scroll offset in pixels. Positions never laid out count as 0,
 * and cached entries are overwritten but never removed.
 */
package com.ralrofen.common.util

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class FixScrollLinearManager : LinearLayoutManager {
  private val heightMap = hashMapOf<Int, Int>()

  constructor(context: Context) : super(context)
  constructor(context: Context, orientation: Int, reverseLayout: Boolean)
    : super(context, orientation, reverseLayout)

  override fun onLayoutCompleted(state: RecyclerView.State?) {
    super.onLayoutCompleted(state)

    // Records positions from the first visible one up to, but not including, the last; -1 from
    // either means nothing is visible.
    var start = findFirstVisibleItemPosition()
    val last = findLastVisibleItemPosition()

    if (start >= 0 && last >= 0) {
      if (last < start) {
        return
      }
      while (start < last) {
        findViewByPosition(start)?.apply {
          heightMap[start] = this.height
        }
        start++
      }
    }
  }

  override fun computeVerticalScrollOffset(state: RecyclerView.State): Int {
    if (childCount == 0) {
      return 0
    }
    // Example: with heights 100 and 120 cached for positions 0 and 1, and position 2 first visible
    // at top -30, the result is 220 - (-30) = 250.
    var result = 0
    try {
      val firstVisiblePosition = findFirstVisibleItemPosition()
      val firstVisibleView = findViewByPosition(firstVisiblePosition)
      //step1:求得第一个可见item之前滚过的所有item高度
      var halfScrollHeight = 0
      for (i in 0 until firstVisiblePosition) {
        halfScrollHeight += heightMap[i] ?: 0
      }
      //step2:求得第一个可见item当前被滚过的高度
      val halfHeight = firstVisibleView?.top ?: 0
      //step3:返回两者的差值
      result = halfScrollHeight - halfHeight

    } catch (e: Exception) {
    }

    return result
  }
}
