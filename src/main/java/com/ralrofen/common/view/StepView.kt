/*
 * Draws a row of step dots joined by lines and keeps which step is current. Settings go through a
 * State builder: getState() takes a snapshot of the step count and duration, its setters change
 * only that snapshot, and commit() writes both back and redraws. go() changes only the current
 * step. onDraw reads all of these on each pass, so a change shows at the next redraw.
 */
package com.ralrofen.common.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.ralrofen.libs.extend.dp2Px

/**
 * A row of step dots joined by lines; the steps up to the current one are filled. go() moves
 * to a step; getState() returns the settings, applied by commit().
 */
class StepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var stepsNumber = 2
    private var animationDuration = 0L
    var currentStep = 0
        private set

    /**
     * Starts from the values at the moment getState() is called, so commit() keeps any setting
     * that was not changed on it.
     */
    inner class State {
        private var steps = stepsNumber
        private var duration = animationDuration
        fun stepsNumber(steps: Int) = apply { this.steps = steps }
        fun animationDuration(duration: Int) = apply { this.duration = duration.toLong() }
        fun commit() {
            stepsNumber = steps
            animationDuration = duration
            invalidate()
        }
    }

    fun getState() = State()

    fun go(step: Int, animate: Boolean) {
        // Steps outside 0 until stepsNumber are ignored; with 3 steps, go(3, true) does nothing.
        if (step !in 0 until stepsNumber) return
        currentStep = step
        // With animation the redraw is only delayed by animationDuration milliseconds; nothing is
        // interpolated.
        if (animate && animationDuration > 0) postInvalidateDelayed(animationDuration) else invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize(200.dp2Px(), widthMeasureSpec), resolveSize(24.dp2Px(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = height / 4f
        // Example: width 200 px, height 24 px and 3 steps give a radius of 6 and a gap of 94, so
        // the dots sit at x 6, 100 and 194.
        val gap = if (stepsNumber > 1) (width - 2 * radius) / (stepsNumber - 1) else 0f
        paint.strokeWidth = radius / 2
        for (i in 0 until stepsNumber) {
            // Steps up to and including currentStep are blue, along with the line leading into
            // each of them.
            paint.color = if (i <= currentStep) Color.parseColor("#1E88E5") else Color.LTGRAY
            val x = radius + i * gap
            if (i > 0) canvas.drawLine(x - gap, height / 2f, x, height / 2f, paint)
            canvas.drawCircle(x, height / 2f, radius, paint)
        }
    }
}
