/*
 * Draws a ring: a full light-grey circle, plus an arc from the top whose length is current
 * progress over max progress. The setters store the value as given and redraw; clamping happens
 * only while drawing.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Ring progress: a grey track with an arc for current/max, drawn from the top, counter-clockwise
 * until setClockwise.
 */
class CircleProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rect = RectF()
    private var maxProgress = 100f
    private var currentProgress = 0f
    private var clockwise = false
    private var outerColor = Color.BLACK
    private var innerColor = Color.LTGRAY

    fun setMaxProgress(max: Float) {
        maxProgress = max
        invalidate()
    }

    fun setMaxProgress(max: Int) = setMaxProgress(max.toFloat())

    fun getMaxProgress(): Float = maxProgress

    fun setCurrentProgress(progress: Float) {
        currentProgress = progress
        invalidate()
    }

    fun setCurrentProgress(progress: Int) = setCurrentProgress(progress.toFloat())

    fun getCurrentProgress(): Float = currentProgress

    /**
     * Called with no argument, it turns clockwise drawing on.
     */
    fun setClockwise(clockwise: Boolean = true) {
        this.clockwise = clockwise
        invalidate()
    }

    fun setOuterColor(color: Int) {
        outerColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val stroke = 3 * resources.displayMetrics.density
        paint.strokeWidth = stroke
        // Insets the oval by half the stroke so the 3 dp ring stays inside the view bounds.
        rect.set(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2)
        paint.color = innerColor
        canvas.drawArc(rect, 0f, 360f, false, paint)
        paint.color = outerColor
        // The ratio is clamped to 0..1, and a max of zero or less draws no arc; with max 100 and
        // current 25 the sweep is 90 degrees.
        val sweep = if (maxProgress <= 0f) 0f else 360f * (currentProgress / maxProgress).coerceIn(0f, 1f)
        // -90 degrees is twelve o'clock. A negative sweep runs counter-clockwise, which is the
        // default because clockwise starts false.
        canvas.drawArc(rect, -90f, if (clockwise) sweep else -sweep, false, paint)
    }
}
