/*
 * Touch listener that lets ClickableSpans in a TextView respond to taps. It maps the touch point
 * to a character offset and consumes a down or up event that lands on a span. On up, it clicks the
 * first span at that offset. One lazily created instance is shared.
 */
package com.ralrofen.common.extend

import android.text.Spannable
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

// 通过触摸事件响应 TextView 中 ClickableSpan 的点击
class MasonLinkMovementMethod : View.OnTouchListener {
    companion object {
        /**
         * Renames the property getter to instance() on the JVM, so it does not clash with the
         * getInstance() function.
         */
        @get:JvmName("instance")
        val instance by lazy { MasonLinkMovementMethod() }
        fun getInstance() = instance
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val widget: TextView = v as TextView
        val text = widget.text
        // The text is wrapped as a Spannable so that getSpans can find its ClickableSpans.
        val spannable = Spannable.Factory.getInstance().newSpannable(text)
        val action: Int = event.action
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            var x = event.x.toInt()
            var y = event.y.toInt()
            // Turns view coordinates into layout coordinates by taking off the padding and adding
            // the scroll offset.
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop
            x += widget.scrollX
            y += widget.scrollY
            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())
            val link: Array<ClickableSpan> = spannable.getSpans(off, off, ClickableSpan::class.java)
            if (link.isNotEmpty()) {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(v)
                }
                return true
            }
        }
        // Other actions, and touches that miss every span, return false so the view handles them
        // as usual.
        return false
    }
}
