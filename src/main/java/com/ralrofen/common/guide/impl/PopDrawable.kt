/*
 * Draws a speech-bubble shape: a rounded rectangle filled with one paint plus a triangular arrow
 * above or below it. A bounds change reserves a 30-pixel strip for the arrow. Draw then rebuilds
 * the path each frame from the stored rectangle, corner radius and arrow offsets, so isTopPlace
 * should be set before bounds are assigned.
 */
package com.ralrofen.common.guide.impl

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.ReplaceWith

/**
 * Arrow height in pixels; integer division of it by 2 gives 15, which centres the arrow tip over a
 * 30-wide base.
 */
private const val triangleHeight = 30

class PopDrawable : Drawable() {
    private val paint = Paint().apply {
        isAntiAlias = true
        isDither = true
    }
    private val path = Path()
    private val drawBounds = RectF()
    var corner = 0F
    var isTopPlace = false
    var offsetX = 0F
    var offsetY = 0F
    var color: Int
        get() = paint.color
        set(value) {
            paint.color = value
        }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Leave room for the arrow above or below the bubble
        if (isTopPlace) {
            bounds.bottom -= triangleHeight
        } else {
            bounds.top += triangleHeight
        }
        drawBounds.set(bounds)
    }

    override fun draw(canvas: Canvas) {
        // Nothing is drawn, bubble included, until a positive arrow offset is set.
        if (offsetX <= 0) return
        path.reset()
        path.addRoundRect(drawBounds, corner, corner, Path.Direction.CCW)
        if (isTopPlace) {
            // Arrow points down: its base is at offsetY minus 30 and its tip is at offsetY.
            path.moveTo(offsetX, offsetY - triangleHeight)
            path.lineTo(offsetX + triangleHeight / 2, offsetY)
            path.lineTo(offsetX + triangleHeight, offsetY - triangleHeight)
        } else {
            path.moveTo(offsetX, triangleHeight.toFloat())
            path.lineTo(offsetX + triangleHeight / 2, 0F)
            path.lineTo(offsetX + triangleHeight, triangleHeight.toFloat())
        }
        path.close()
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated(
        "Deprecated in Java",
        ReplaceWith("PixelFormat.TRANSPARENT", "android.graphics.PixelFormat")
    )
    override fun getOpacity(): Int = PixelFormat.TRANSPARENT
}
