/*
 * Paints a 1dp line under each laid-out line of text after the normal text drawing. The line spans
 * only the text's extent on that line.
 */
package com.ralrofen.common.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Text with a line drawn under it, in lineColor (the text colour until set).
 */
open class CustomUnderlineTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Read once at construction, so a later text colour change does not alter the line colour. The
     * setter redraws so a new colour shows at once.
     */
    var lineColor: Int = currentTextColor
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val layout = layout ?: return
        linePaint.color = lineColor
        // One density unit in pixels gives a 1dp stroke on any screen.
        linePaint.strokeWidth = resources.displayMetrics.density
        for (line in 0 until layout.lineCount) {
            // Layout coordinates omit padding, so padding is added back. Raising the line by its
            // stroke width keeps it inside the line's bottom edge.
            val y = totalPaddingTop + layout.getLineBottom(line) - linePaint.strokeWidth
            canvas.drawLine(
                totalPaddingLeft + layout.getLineLeft(line), y,
                totalPaddingLeft + layout.getLineRight(line), y, linePaint
            )
        }
    }
}
