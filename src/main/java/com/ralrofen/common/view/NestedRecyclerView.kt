package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * A paging list whose pages hold scrolling content: a touch that the view under it can still
 * scroll vertically is left to that view instead of turning the page.
 */
class NestedRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private var lastY = 0f

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) lastY = e.y
        if (e.actionMasked == MotionEvent.ACTION_MOVE) {
            val child = findChildViewUnder(e.x, e.y)
            val direction = if (e.y < lastY) 1 else -1
            if (child != null && canScrollInside(child, direction)) return false
        }
        return super.onInterceptTouchEvent(e)
    }

    private fun canScrollInside(view: android.view.View, direction: Int): Boolean {
        if (view.canScrollVertically(direction)) return true
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) if (canScrollInside(view.getChildAt(i), direction)) return true
        }
        return false
    }
}
