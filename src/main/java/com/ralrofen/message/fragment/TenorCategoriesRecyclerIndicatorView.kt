/*
 * Decides for each touch gesture whether the parent may intercept it. A press claims the gesture.
 * A move keeps it only while horizontal travel from the press point beats vertical travel by more
 * than 100 pixels. Release or cancel hands control back to the parent.
 */
package com.ralrofen.message.fragment

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.shizhefei.view.indicator.RecyclerIndicatorView
import kotlin.math.abs

/**
 * Indicator that keeps horizontal drags to itself and lets the parent take vertical ones.
 */
 class TenorCategoriesRecyclerIndicatorView @JvmOverloads constructor(
    private val mContext : Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerIndicatorView(mContext, attrs, defStyleAttr) {

    /**
     * Press position, reset on each ACTION_DOWN, so every move is measured from the press and not
     * from the previous move.
     */
    private var startX: Float = 0f
    private var startY: Float = 0f
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_UP,MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_MOVE ->{
                val newX = ev.x
                val newY = ev.y
                val offsetX = abs(newX - startX)
                val offsetY = abs(newY - startY)
                // For example, 150 px across and 20 px down gives 130, so the parent is blocked;
                // 80 across and 10 down gives 70, so the parent may take the drag as a scroll.
                if ((offsetX - offsetY) > 100){
                    parent.requestDisallowInterceptTouchEvent(true)
                }else{
                    parent.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        // The event always goes on to the indicator's own handling, whatever was decided for the
        // parent.
        return super.dispatchTouchEvent(ev)
    }
}
