/*
 * Draws a red arc from the top, clockwise, in proportion to progress (0 to 1). A linear
 * ValueAnimator drives progress over the duration set beforehand. endAnim cancels it and blanks
 * the ring.
 */
package com.ralrofen.user.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.ralrofen.libs.extend.dp2Px

/**
 * Ring round the record button that fills over the recording's duration (in milliseconds);
 * startAnim(true) runs it backwards, from full to empty. endAnim stops it and clears the ring.
 */
class RecordProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The stroke is 4dp wide; onDraw insets the arc by half of it.
        strokeWidth = 4.dp2Px().toFloat()
        color = Color.RED
    }
    private val rect = RectF()
    private var progress = 0f
    private var duration = 0L
    private var animator: ValueAnimator? = null

    fun setDuration(duration: Int) {
        this.duration = duration.toLong()
    }

    fun startAnim(reverse: Boolean) {
        // Any running animator is cancelled first, so two can't update progress at once.
        animator?.cancel()
        animator = (if (reverse) ValueAnimator.ofFloat(1f, 0f) else ValueAnimator.ofFloat(0f, 1f)).apply {
            // duration must be set before startAnim; with 0 the animator goes straight to its end
            // value.
            duration = this@RecordProgressView.duration
            interpolator = LinearInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun endAnim() {
        animator?.cancel()
        animator = null
        progress = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The inset keeps the stroke inside the view's bounds.
        val half = paint.strokeWidth / 2
        rect.set(half, half, width - half, height - half)
        // The arc starts at -90°, the top. Progress 0.25 sweeps 90°, from twelve to three o'clock.
        canvas.drawArc(rect, -90f, 360f * progress, false, paint)
    }
}
