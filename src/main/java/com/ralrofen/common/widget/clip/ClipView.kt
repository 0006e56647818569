/*
 * Draws a dimmed mask with a clear hole, and a thin white frame around the hole. frameIn fits the
 * aspect ratio into a box of any size, centred. The same method serves drawing here with the
 * view's size, and ClipViewLayout with a bitmap's size, so both get the same rectangle in their
 * own units. Setting aspectRatio redraws.
 */
package com.ralrofen.common.widget.clip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * The crop frame drawn over the photo: the largest centred rectangle of the aspect ratio, with the
 * area outside it dimmed.
 */
class ClipView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    enum class AspectRatio(val width: Int, val height: Int) {
        H3_4(3, 4), H9_16(9, 16)
    }

    var aspectRatio = AspectRatio.H3_4
        set(value) {
            field = value
            invalidate()
        }

    private val maskPaint = Paint().apply { color = Color.parseColor("#99000000") }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
    }

    /** The frame inside a box of the given size. */
    fun frameIn(boxWidth: Float, boxHeight: Float): RectF {
        // Width over height, for example 0.75 for H3_4.
        val ratio = aspectRatio.width.toFloat() / aspectRatio.height
        // Full width is tried first, and full height is used if that is too tall. Example: a
        // 1080×1200 box at 3:4 would need 1440 px of height at full width, so h becomes 1200, w
        // 900, and the frame starts at left 90.
        var w = boxWidth
        var h = w / ratio
        if (h > boxHeight) {
            h = boxHeight
            w = h * ratio
        }
        return RectF((boxWidth - w) / 2, (boxHeight - h) / 2, (boxWidth + w) / 2, (boxHeight + h) / 2)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val frame = frameIn(width.toFloat(), height.toFloat())
        val path = Path().apply {
            // Even-odd filling of the outer rectangle and the frame leaves the frame's inside
            // unpainted, so only the area outside is dimmed.
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRect(frame, Path.Direction.CW)
        }
        canvas.drawPath(path, maskPaint)
        // One density-independent pixel wide.
        framePaint.strokeWidth = resources.displayMetrics.density
        canvas.drawRect(frame, framePaint)
    }
}
