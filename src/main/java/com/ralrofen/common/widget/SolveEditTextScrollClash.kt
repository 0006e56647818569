package com.ralrofen.common.widget

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

/**
 * Lets a scrollable EditText inside a scrolling parent scroll its own text: while the text can
 * scroll, the parent is kept from taking the gesture.
 */
class SolveEditTextScrollClash(private val editText: EditText) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (view === editText && (editText.canScrollVertically(1) || editText.canScrollVertically(-1))) {
            view.parent.requestDisallowInterceptTouchEvent(event.action != MotionEvent.ACTION_UP && event.action != MotionEvent.ACTION_CANCEL)
        }
        return false
    }
}
