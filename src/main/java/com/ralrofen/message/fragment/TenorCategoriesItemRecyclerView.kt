/*
 * A RecyclerView that claims each gesture from its ancestors on touch down. It keeps that claim
 * only while horizontal movement beats vertical by more than 100 pixels, and otherwise hands the
 * gesture back to the parent. It releases the claim on up or cancel.
 */
package com.ralrofen.message.fragment

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class TenorCategoriesItemRecyclerView @JvmOverloads constructor(
    private val mContext: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RecyclerView(mContext, attrs, defStyleAttr) {
    private var startX = 0f
    private var startY = 0f
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val endX = ev.x
                val endY = ev.y
                val disX = abs(endX - startX)
                val disY = abs(endY - startY)
                // Example: moving 150 across and 30 down gives 120, so the parent stays blocked;
                // 80 across and 10 down gives 70, so the parent may intercept.
                if (disX - disY > 100f) {
                    parent.requestDisallowInterceptTouchEvent(true)
                } else {
                    parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
