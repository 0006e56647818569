/*
 * A ReplacementSpan that draws its text itself and then a filled rectangle under it. Because it
 * replaces the text's drawing, it controls the underline's position, thickness and colour.
 */
package com.ralrofen.common.util

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan
import androidx.annotation.ColorInt

/**
 * Draws its text with an underline [offset] px below the baseline, [underlineThickness] px thick,
 * in [color].
 */
class CustomUnderlineSpan(
    private val offset: Int,
    private val underlineThickness: Int,
    @ColorInt private val color: Int
) : ReplacementSpan() {

    /**
     * Only the width is reported. fm is left untouched, so the line height stays as the paint
     * gives it.
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        paint.measureText(text, start, end).toInt()

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        canvas.drawText(text, start, end, x, y.toFloat(), paint)
        // The paint is shared with the rest of the line, so its colour is saved here and restored
        // after the underline is drawn.
        val textColor = paint.color
        paint.color = color
        val lineTop = y + offset.toFloat()
        canvas.drawRect(x, lineTop, x + paint.measureText(text, start, end), lineTop + underlineThickness, paint)
        paint.color = textColor
    }
}
