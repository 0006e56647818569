/*
 * Keeps the untouched bitmap and a list of strokes, each a mode plus points in bitmap pixels, and
 * rebuilds the shown bitmap from them on every change. Touches are mapped back to bitmap pixels
 * and added to the last stroke. undo and advance move whole strokes between strokes and undone,
 * and a new stroke clears undone. render copies the original, paints square blocks of one sampled
 * colour at each point, shows the copy and reports both counts.
 */
package com.ralrofen.common.widget.clip

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

/**
 * Paints mosaic or blur over the photo where it is touched. Each stroke can be undone and redone;
 * the callback gets the counts of steps to undo and to redo.
 */
class MosaicView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    enum class ImageMode { MOSAIC, BLUR }

    private class Stroke(val mode: ImageMode, val points: MutableList<Pair<Float, Float>> = mutableListOf())

    /**
     * Never painted on; every render starts from a copy of it, which is what lets undo work by
     * simply dropping a stroke.
     */
    private var original: Bitmap? = null
    private var result: Bitmap? = null
    private var mode = ImageMode.MOSAIC
    private val strokes = mutableListOf<Stroke>()
    private val undone = mutableListOf<Stroke>()
    private var callback: ((Int, Int) -> Unit)? = null

    override fun setImageBitmap(bm: Bitmap?) {
        // A new image drops all history, since stroke points are in the old bitmap's pixels.
        original = bm
        strokes.clear()
        undone.clear()
        render()
    }

    /**
     * The painted copy, or the original if no render has produced one; throws
     * IllegalStateException when no image is set.
     */
    fun getImageBitmap(): Bitmap = checkNotNull(result ?: original)

    fun setImageMode(mode: ImageMode) {
        this.mode = mode
    }

    fun setActionCallback(callback: (undoCount: Int, advanceCount: Int) -> Unit) {
        this.callback = callback
        // Called at once, so the listener starts from the current counts.
        callback(strokes.size, undone.size)
    }

    fun undo() {
        if (strokes.isEmpty()) return
        // Last in, first out: the newest stroke is undone and becomes the first to redo.
        undone.add(strokes.removeAt(strokes.size - 1))
        render()
    }

    fun advance() {
        if (undone.isEmpty()) return
        strokes.add(undone.removeAt(undone.size - 1))
        render()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val bm = original ?: return false
        if (width == 0 || height == 0) return false
        // Back through the image matrix (fit-centre unless set otherwise) to the drawable, then to
        // the bitmap's pixels.
        val xy = floatArrayOf(event.x - paddingLeft, event.y - paddingTop)
        Matrix().also { imageMatrix.invert(it) }.mapPoints(xy)
        // The drawable can report a different size from the bitmap when density scaling applies;
        // for example, an intrinsic width of 400 for an 800 px bitmap doubles x.
        val point = xy[0] * bm.width / drawable.intrinsicWidth to xy[1] * bm.height / drawable.intrinsicHeight
        // Only DOWN and MOVE change strokes and render again; every other action is consumed
        // without a render.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                strokes.add(Stroke(mode, mutableListOf(point)))
                // Starting a new stroke discards anything that could have been redone.
                undone.clear()
            }
            MotionEvent.ACTION_MOVE -> strokes.lastOrNull()?.points?.add(point)
            else -> return true
        }
        render()
        return true
    }

    private fun render() {
        val bm = original
        if (bm == null) {
            result = null
            super.setImageBitmap(null)
        } else {
            val out = bm.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(out)
            val paint = Paint()
            // Block size grows with the bitmap, with a floor of 8 px: a 1200 px wide bitmap gives
            // 30 px blocks, and blur strokes use blocks twice that size.
            val block = maxOf(8, bm.width / 40)
            for (stroke in strokes) {
                val size = if (stroke.mode == ImageMode.MOSAIC) block else block * 2
                for ((px, py) in stroke.points) {
                    // The point is snapped to a grid of size-wide cells, so points in the same
                    // cell paint the same block. Example: size 30 and px 95 give left 90.
                    val left = (px.toInt() / size) * size
                    val top = (py.toInt() / size) * size
                    // The colour comes from the cell's centre pixel in the original, clamped for
                    // cells that run past the right or bottom edge.
                    val cx = (left + size / 2).coerceIn(0, bm.width - 1)
                    val cy = (top + size / 2).coerceIn(0, bm.height - 1)
                    paint.color = bm.getPixel(cx, cy)
                    canvas.drawRect(Rect(left, top, left + size, top + size), paint)
                }
            }
            result = out
            super.setImageBitmap(out)
        }
        // Reported after every render, so undo, redo, strokes and a new image all update the
        // counts.
        callback?.invoke(strokes.size, undone.size)
    }
}
