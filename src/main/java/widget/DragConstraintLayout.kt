/*
 * Lets children be dragged by handing touches to a ViewDragHelper whose callback captures any
 * child touched. onInterceptTouchEvent lets the helper take a gesture away from the children, and
 * onTouchEvent feeds each event to the helper and reports whether a captured view lies under the
 * touch.
 */
package widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.customview.widget.ViewDragHelper

class DragConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var mDragHelper: ViewDragHelper = ViewDragHelper.create(this, object : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int): Boolean = true
    })

    /**
     * Swaps in another helper, for example one with its own callback; the old helper stops
     * receiving events.
     */
    fun setDragHelper(dragHelper: ViewDragHelper) {
        mDragHelper = dragHelper
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return mDragHelper.shouldInterceptTouchEvent(event)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        mDragHelper.processTouchEvent(event)
        // If this is false on the down event, the rest of that gesture is not delivered here.
        return (mDragHelper.isCapturedViewUnder(
            event.x.toInt(),
            event.y.toInt()
        )).also { Log.d("onTouchEvent", "onTouchEvent: result=$it") }
    }
}
