/*
 * A FrameLayout is a complete guide step: onDraw paints a dimming layer with a hole over the
 * target, and a single TextView child holds the step text as a bubble drawn by PopDrawable.
 * changeTargetBounds stores the target and calls placePop, which picks the side of the target for
 * the bubble and sets its margins and gravity. onLayout then gives PopDrawable the bubble's size
 * and the arrow offset relative to the bubble. The setters style the hole, the bubble and its
 * text, and animationProgress fades the whole view.
 */
package com.ralrofen.common.guide.impl

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.TextView

/**
 * The default guide step: a dimmed screen with a hole over the target and a text bubble next to
 * it, above the target when the target is in the lower half, else below. The bubble's arrow points
 * at the pop offset.
 */
class DefaultGuideView(context: Context) : FrameLayout(context) {
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val target = RectF()
    private val popDrawable = PopDrawable()
    private val popView = TextView(context).apply { background = popDrawable }
    private var clipCorner = 0F
    private var clipIsOval = false
    private var popSpace = 0
    private var popOffset = 0
    private val popMargin = Rect()

    init {
        // FrameLayout skips onDraw by default, so this is needed for the dim layer to be painted.
        setWillNotDraw(false)
        addView(popView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setGuideClipCorner(corner: Float) { clipCorner = corner }

    fun setGuidePopCorner(corner: Float) { popDrawable.corner = corner }

    fun setGuideBackgroundColor(color: Int) { backgroundPaint.color = color; invalidate() }

    fun setGuideClipIsOval(isOval: Boolean) { clipIsOval = isOval }

    fun setGuidePopColor(color: Int) { popDrawable.color = color }

    fun setGuidePopTextColor(color: Int) = popView.setTextColor(color)

    fun setGuidePopTextSize(sizeSp: Float) = popView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)

    fun setPopSpace(space: Int) { popSpace = space }

    fun setPopPadding(left: Int, top: Int, right: Int, bottom: Int) = popView.setPadding(left, top, right, bottom)

    /**
     * The stored margins are applied through placePop here and again on each new target.
     */
    fun setPopMargin(left: Int, top: Int, right: Int, bottom: Int) {
        popMargin.set(left, top, right, bottom)
        placePop()
    }

    fun onStepChanged(content: String) {
        popView.text = content
    }

    /**
     * This requests a new layout, so that onLayout works out the arrow offset again.
     */
    fun setGuidePopOffset(offset: Int) {
        popOffset = offset
        requestLayout()
    }

    fun changeTargetBounds(left: Int, top: Int, right: Int, bottom: Int) {
        target.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        placePop()
        invalidate()
    }

    private fun placePop() {
        // Before the first layout, height is 0 and the bubble goes below the target.
        val above = height > 0 && target.centerY() > height / 2f
        popDrawable.isTopPlace = above
        val lp = popView.layoutParams as LayoutParams
        lp.leftMargin = popMargin.left
        lp.rightMargin = popMargin.right
        if (above) {
            lp.topMargin = 0
            // For example, with height 1000, target.top 650 and popSpace 20, the bubble's bottom
            // edge sits 370 px from the view's bottom, 20 px above the target.
            lp.bottomMargin = (height - target.top + popSpace).toInt()
            lp.gravity = android.view.Gravity.BOTTOM
        } else {
            // For example, target.bottom 300 and popSpace 20 put the bubble's top at 320.
            lp.topMargin = (target.bottom + popSpace).toInt()
            lp.bottomMargin = 0
            lp.gravity = android.view.Gravity.TOP
        }
        popView.layoutParams = lp
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // popOffset is in this view's coordinates and is made relative to the bubble; for example,
        // popOffset 200 with the bubble at left 40 gives 160.
        popDrawable.offsetX = (popOffset - popView.left).toFloat()
        popDrawable.offsetY = popView.height.toFloat()
        popDrawable.setBounds(0, 0, popView.width, popView.height)
    }

    /** Fades the overlay in (positive) or out. */
    fun animationProgress(isPositive: Boolean, progress: Float, backgroundColor: Int, direction: DefaultGuideProvider.HorizontalDirection) {
        backgroundPaint.color = backgroundColor
        // Fades the whole view, bubble included; the background colour is set again on each frame.
        alpha = if (isPositive) progress else 1 - progress
    }

    override fun onDraw(canvas: Canvas) {
        path.reset()
        // EVEN_ODD leaves the target area unpainted, as in ClipOutDrawable.
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        if (!target.isEmpty) {
            // An oval hole ignores clipCorner.
            if (clipIsOval) path.addOval(target, Path.Direction.CW)
            else path.addRoundRect(target, clipCorner, clipCorner, Path.Direction.CW)
        }
        canvas.drawPath(path, backgroundPaint)
        // Children are drawn after onDraw, so the bubble appears above the dim layer.
        super.onDraw(canvas)
    }
}
