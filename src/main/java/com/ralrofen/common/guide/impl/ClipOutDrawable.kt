/*
 * A Drawable fills its bounds with one colour and leaves a rounded-rectangle hole over a target
 * rectangle given in the drawable's coordinates.
 */
package com.ralrofen.common.guide.impl

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Fills its bounds with color except a rounded hole over the target.
 */
class ClipOutDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val target = RectF()
    var corner = 0F
    /**
     * Setting the colour redraws at once, and so does a new target.
     */
    var color: Int
        get() = paint.color
        set(value) {
            paint.color = value
            invalidateSelf()
        }

    fun changeTargetBounds(left: Int, top: Int, right: Int, bottom: Int) {
        target.set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        path.reset()
        // With EVEN_ODD fill, the area covered by both the full rectangle and the target counts
        // twice and is left unpainted, which makes the hole.
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(RectF(bounds), Path.Direction.CW)
        // An empty target fills the whole bounds with no hole.
        if (!target.isEmpty) path.addRoundRect(target, corner, corner, Path.Direction.CW)
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
