/*
 * Lets a horizontal RecyclerView nested inside another scrolling parent hand touch control to that
 * parent once its content reaches an end. dispatchTouchEvent claims the gesture on DOWN and
 * releases it on UP or CANCEL. On each MOVE it calls checkPosition, which works out whether the
 * list is at its start or end and which way the finger moved. If either flag is set, the move
 * event is not handled here.
 */
package com.ralrofen.message

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Needs a LinearLayoutManager, because checkPosition casts layoutManager to that type.
 */
class NestHorizontallyRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * X of the last DOWN or of the last MOVE this view handled; checkPosition compares against it
     * to find the drag direction.
     */
    private var mLastX = 0f

    /**
     * Both flags are reset and recomputed on every MOVE.
     */
    private var isToEnd = false

    private var isToStart = true

    /**
     * RecyclerView的item中嵌套水平方向的RecyclerView：
     * 已滑到首/尾时交由父布局处理事件，否则自己处理
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mLastX = event.x
                // Stops ancestors from intercepting from the first touch onward, so the parent
                // gets the gesture only when a later MOVE lets it go.
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                //判断是否滑到了首/尾
                checkPosition(event.x)
                //已滑到首/尾
                if (isToEnd || isToStart) {
                    parent.requestDisallowInterceptTouchEvent(false)                                //返回false表示父布局可以处理
                    // Returning false skips super, so this list does not scroll for that move, and
                    // mLastX stays unchanged, so direction keeps being measured from the last
                    // handled point.
                    return false
                }
                parent.requestDisallowInterceptTouchEvent(true)
                mLastX = event.x
            }
            MotionEvent.ACTION_UP -> {
                // Gives interception back to the parent once the gesture ends.
                parent.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * 判断是否已滑到首/尾
     */
    private fun checkPosition(nowX: Float) {
        val manager = layoutManager as LinearLayoutManager
        isToStart = false
        isToEnd = false
        //比较第一个子项是否完全暴露
        val firstPosition = manager.findFirstCompletelyVisibleItemPosition()
        //比较最后一个子项是否完全暴露
        val lastPosition = manager.findLastCompletelyVisibleItemPosition()
        // With no laid-out children both flags stay false, so this view keeps the events.
        if (manager.childCount > 0) {
            // For example, with itemCount 3, first fully visible 0 and last fully visible 2, every
            // item shows at once, so both flags are set and the parent always takes the move.
            if (firstPosition == 0 && lastPosition == manager.itemCount - 1) {
                //水平方向完全暴露,不需要处理
                isToEnd = true
                isToStart = true
            } else if (lastPosition == manager.itemCount - 1) {
                //最后一个子项完全暴露,则向左移动
                if (canScrollHorizontally(-1) && nowX < mLastX) {
                    //向左移动且可以移动 - 外部处理
                    isToEnd = true
                }
            } else if (firstPosition == 0) {
                //第一个子项全部暴露,则向右移动
                if (canScrollHorizontally(1) && nowX > mLastX) {
                    //向右移动且可以移动 - 外部处理
                    isToStart = true
                }
            }
        }
    }

}
