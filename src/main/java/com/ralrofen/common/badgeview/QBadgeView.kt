/*
 * Draws a rounded badge whose size follows its text. bindTarget must run before the badge can size
 * itself: it wraps the target and this view in a new FrameLayout that takes the target's place.
 * onMeasure then copies the target's measured size. Each setter updates one field and mostly calls
 * invalidate, and onDraw works out the whole badge again on every pass from the number, gravity,
 * offsets and padding.
 */
package com.ralrofen.common.badgeview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * A number badge drawn over a target view. bindTarget puts the target and the badge into one
 * frame in the target's place. Number 0 hides the badge; a negative number shows a dot.
 */
class QBadgeView(context: Context) : View(context) {

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private var badgeBackground: Drawable? = null
    private var badgeGravity = Gravity.END or Gravity.TOP
    private var gravityOffsetX = DisplayUtil.dp2px(context, 1f).toFloat()
    private var gravityOffsetY = DisplayUtil.dp2px(context, 1f).toFloat()
    private var badgePadding = DisplayUtil.dp2px(context, 5f).toFloat()
    private var showShadow = true
    var badgeNumber = 0
        private set
    var targetView: View? = null
        private set

    init {
        textPaint.textSize = DisplayUtil.dp2px(context, 11f).toFloat()
    }

    /**
     * When isDpValue is true the value is converted from dp; otherwise it is taken as pixels
     * already.
     */
    private fun px(value: Float, isDpValue: Boolean) = if (isDpValue) DisplayUtil.dp2px(context, value).toFloat() else value

    fun bindTarget(target: View): QBadgeView {
        (parent as? ViewGroup)?.removeView(this)
        val targetParent = target.parent as? ViewGroup
        // A target without a ViewGroup parent is only remembered and no frame is built; the badge
        // then has to be placed by its caller.
        if (targetParent != null) {
            val index = targetParent.indexOfChild(target)
            val params = target.layoutParams
            targetParent.removeView(target)
            val container = FrameLayout(context)
            // Inside the frame the target keeps its width and height, while the frame takes the
            // target's old params and index, so the surrounding layout sees it in the same place.
            container.addView(target, FrameLayout.LayoutParams(params.width, params.height))
            // Added after the target, so the badge draws on top of it and covers the whole frame.
            container.addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            targetParent.addView(container, index, params)
        }
        targetView = target
        return this
    }

    /** The badge takes the size of the target it is bound to (measured before it, in their frame). */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val target = targetView
        // With no target, or any parent other than the target's own, the badge falls back to
        // View's default measure.
        if (target == null || target.parent !== parent) return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(target.measuredWidth, target.measuredHeight)
    }

    fun setBadgeNumber(number: Int): QBadgeView {
        badgeNumber = number
        invalidate()
        return this
    }

    fun setBadgeGravity(gravity: Int) = apply { badgeGravity = gravity; invalidate() }

    fun setShowShadow(show: Boolean) = apply { showShadow = show }

    fun setBadgeTextSize(size: Float, isDpValue: Boolean) = apply { textPaint.textSize = px(size, isDpValue); invalidate() }

    fun setBadgePadding(padding: Float, isDpValue: Boolean) = apply { badgePadding = px(padding, isDpValue); invalidate() }

    fun setBadgeBackground(drawable: Drawable?) = apply { badgeBackground = drawable; invalidate() }

    fun setBadgeBackgroundColor(color: Int) = apply { backgroundPaint.color = color; invalidate() }

    fun setBadgeTextColor(color: Int) = apply { textPaint.color = color; invalidate() }

    fun setGravityOffset(offsetX: Float, offsetY: Float, isDpValue: Boolean) = apply {
        gravityOffsetX = px(offsetX, isDpValue)
        gravityOffsetY = px(offsetY, isDpValue)
        invalidate()
    }

    /**
     * Hiding just sets the number to 0, which onDraw skips; the view stays in the layout.
     */
    fun hide() = setBadgeNumber(0)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (badgeNumber == 0) return
        // Negative numbers draw a dot with empty text, and 100 and up show "99+".
        val text = if (badgeNumber < 0) "" else if (badgeNumber > 99) "99+" else badgeNumber.toString()
        val bounds = Rect().also { textPaint.getTextBounds(text, 0, text.length, it) }
        // A dot's height is twice the padding, and with text it is the text height plus padding on
        // both sides. For example, if "7" measures 6x8 px with padding 5, then h = 18 and w =
        // max(18, 16) = 18, a circle; "99+" at 20 px wide gives w = 30, a pill.
        val h = if (text.isEmpty()) badgePadding * 2 else bounds.height() + badgePadding * 2
        val w = maxOf(h, bounds.width() + badgePadding * 2)
        // Horizontal gravity is resolved against the layout direction, so START and END swap sides
        // under right-to-left layouts.
        val horizontal = Gravity.getAbsoluteGravity(badgeGravity, layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK
        // The default END resolves to RIGHT, which takes the else branch: the badge's right edge
        // sits gravityOffsetX in from the view's right edge.
        val left = when (horizontal) {
            Gravity.LEFT -> gravityOffsetX
            Gravity.CENTER_HORIZONTAL -> (width - w) / 2
            else -> width - w - gravityOffsetX
        }
        // The default TOP takes the else branch, gravityOffsetY below the top of the view.
        val top = when (badgeGravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.BOTTOM -> height - h - gravityOffsetY
            Gravity.CENTER_VERTICAL -> (height - h) / 2
            else -> gravityOffsetY
        }
        val rect = RectF(left, top, left + w, top + h)
        val drawable = badgeBackground
        // A set background drawable replaces the painted shape; otherwise the corner radius h/2
        // makes the painted shape a circle or a pill.
        if (drawable != null) {
            drawable.setBounds(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
            drawable.draw(canvas)
        } else {
            canvas.drawRoundRect(rect, h / 2, h / 2, backgroundPaint)
        }
        // The paint's CENTER alignment centres the text across the badge, and shifting the
        // baseline down by half the text bounds height centres it vertically.
        if (text.isNotEmpty()) canvas.drawText(text, rect.centerX(), rect.centerY() + bounds.height() / 2f, textPaint)
    }
}
