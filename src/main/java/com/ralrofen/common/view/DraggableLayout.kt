/*
 * Implements a floating container that the user drags with a finger and that, on release, slides
 * horizontally to the left or right edge of its parent. onMeasure records the parent's measured
 * size, onInterceptTouchEvent sends touches that land on the view to onTouchEvent, and
 * onTouchEvent moves the view by the raw finger delta, clamps its vertical position and starts the
 * snap animation on ACTION_UP. The drag-detected flag decides whether events still reach the
 * default View handling.
 */
package com.ralrofen.common.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import com.blankj.utilcode.util.SizeUtils
import kotlin.math.sqrt

/**
 * 自动吸附的悬浮窗
 */
class DraggableLayout(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    /**
     * Raw screen position of the previous event, so each ACTION_MOVE shifts the view only by the
     * delta since the last one.
     */
    private var mLastX = 0f
    private var mLastY = 0f
    /**
     * Raw position of ACTION_DOWN, used only to measure total travel for the drag threshold.
     */
    private var mDownX = 0f
    private var mDownY = 0f
    private var isDrug = false
    private var mParentHeight = 0
    private var mParentWidth = 0
    /**
     * Extra bottom margin in dp, converted to pixels with SizeUtils.dp2px when clamping Y.
     */
    private var bottomDistance = 0
    /**
     * When false, the view stays where it was released instead of snapping to an edge.
     */
    var isAttach = true
    var isDrag = true
    var directionType: DirectionType = DirectionType.DEFAULT

    fun getBottomDistance(): Int {
        return bottomDistance
    }

    fun setBottomDistance(bottomDistance: Int) {
        this.bottomDistance = bottomDistance
    }

    /**
     * Parent size is read here so the move clamp and the edge snap use the parent's current
     * measured bounds.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val vg: ViewGroup = parent as ViewGroup
        val parentInArray = intArrayOf(0, 0)
        vg.getLocationOnScreen(parentInArray)
        mParentHeight = vg.measuredHeight
        mParentWidth = vg.measuredWidth
    }

    /**
     * Intercepts any event whose raw point lies inside the view's visible screen rectangle, so it
     * reaches onTouchEvent before any child.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return inRangeOfView(this, ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (isDrag) {
            // Stops the parent from taking the gesture over while the view is being moved.
            parent.requestDisallowInterceptTouchEvent(true)
            val x = ev.rawX
            val y = ev.rawY
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    isDrug = false
                    mLastX = x
                    mLastY = y
                    mDownX = x
                    mDownY = y
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = x - mLastX
                    val dy = y - mLastY
                    // 移动超过阈值才视为拖拽
                    if (!isDrug) {
                        // Once true it stays true until the next ACTION_DOWN. The threshold is in
                        // raw pixels from the down position, e.g. 3 and 4 give exactly 5 and count as a drag.
                        val totalX = x - mDownX
                        val totalY = y - mDownY
                        isDrug = sqrt((totalX * totalX + totalY * totalY).toDouble()) >= 5
                    }

                    // X is not clamped, so the view can be dragged partly off either side until
                    // the release snap brings it back.
                    val finalX = this.x + dx
                    var finalY = this.y + dy

                    val viewHeight = height
                    val viewWidth = width

                    // Y stays between 0 and parent height minus view height, bottom padding and
                    // the dp margin, e.g. 1000 - 100 - 0 - 60 (20dp at density 3) gives at most
                    // 840.
                    if (finalY < 0) {
                        finalY = 0f
                    } else if (finalY > mParentHeight - viewHeight - paddingBottom - SizeUtils.dp2px(bottomDistance.toFloat())) {
                        finalY = (mParentHeight - viewHeight - paddingBottom - SizeUtils.dp2px(bottomDistance.toFloat())).toFloat()
                    }

                    this.x = finalX
                    this.y = finalY
                    mLastX = x
                    mLastY = y

                }
                MotionEvent.ACTION_UP -> {
                    if (isAttach) {
                        val centerWidth = (mParentWidth / 2).toFloat()
                        when (directionType) {
                            DirectionType.LEFT -> {
                                doAttachAnimate(0f)
                            }
                            DirectionType.RIGHT -> {
                                doAttachAnimate(mParentWidth - width - 0f)
                            }
                            DirectionType.DEFAULT -> {
                                // Compares the raw screen X with half the parent width, e.g. with
                                // a 1080 px parent a release at 600 snaps right to 1080 - width.
                                if (ev.rawX <= centerWidth) {
                                    doAttachAnimate(0f)
                                } else {
                                    doAttachAnimate(mParentWidth - width - 0f)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Once a drag is detected, the rest of the gesture skips super.onTouchEvent, so the
        // default click handling does not see the release.
        return if (isDrug) {
            true
        } else super.onTouchEvent(ev)
    }

    /**
     * Animates only X for 400 ms with an overshoot, so the view briefly passes the edge before
     * settling on it.
     */
    private fun doAttachAnimate(target: Float) {
        this.animate().apply {
            interpolator = OvershootInterpolator()
            duration = 400
            x(target)
        }.start()
    }

    private fun inRangeOfView(view: View, ev: MotionEvent): Boolean {
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        return rect.contains(ev.rawX.toInt(), ev.rawY.toInt())
    }

    enum class DirectionType {
        LEFT, RIGHT, DEFAULT
    }
}
