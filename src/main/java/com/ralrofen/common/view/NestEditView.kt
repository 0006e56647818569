/*
 * Edit text that, on every touch it receives, asks its ancestors not to intercept touches, so
 * scrolling parents cannot take the gesture.
 */
package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatEditText

// 禁止父布局拦截触摸事件
class NestEditView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null): AppCompatEditText(context, attrs) {

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        parent.requestDisallowInterceptTouchEvent(true)
        return super.dispatchTouchEvent(event)
    }
}
