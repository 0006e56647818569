/*
 * Draws a text run as a replacement span so that it sits vertically centered in its line, with
 * optional left and top padding. getSize widens or narrows the line metrics it is given and
 * returns the run's width. draw then places the baseline at the center of the line box.
 */
package com.ralrofen.common.util

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

/**
 * 设置图文对齐的span
 */
class VerticalCenterSpan(val paddingLeft: Int = 0, val paddingTop: Float = 0f) :
    ReplacementSpan() {

    /**
     * If fm is non-null, its ascent/top and descent/bottom are pushed out by half the gap between
     * fm's height and the paint's line spacing. For example, descent minus ascent of 40 and a
     * spacing of 30 gives 5 on each side; a negative gap shrinks the line.
     */
    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        fm?.let {
            val result =
                (fm.descent - fm.ascent - paint.getFontMetricsInt(null)) / 2
            fm.apply {
                ascent -= result
                descent += result
                top -= result
                bottom += result
            }
        }
        // The width adds paddingLeft so that the offset used in draw is reserved in layout.
        return paint.measureText(text, start, end).toInt() + paddingLeft
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val metrics = paint.fontMetricsInt
        // Line center plus half the glyph height minus descent centers the ascent-to-descent box.
        // For example, top 0, bottom 60, ascent -32 and descent 8 give 30+20-8=42, so the glyphs
        // span 10 to 50 around 30; the integer halves truncate.
        val transY =
            (top + bottom) / 2 + (metrics.descent - metrics.ascent) / 2 - metrics.descent + paddingTop
        canvas.drawText(text, start, end, x + paddingLeft, transY, paint)
    }
}
