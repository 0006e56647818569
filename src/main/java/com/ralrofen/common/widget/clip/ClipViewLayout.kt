package com.ralrofen.common.widget.clip

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream

/**
 * The photo with the crop frame over it. The photo can be turned by 90 degrees; clip() cuts the
 * frame's part out of the turned photo and saves it to the cache folder.
 */
class ClipViewLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val clipView = ClipView(context)
    private var bitmap: Bitmap? = null
    private var degrees = 0f
    private var scale = 1f

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(clipView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** The frame is drawn over the photo as shown, so it marks the part that clip() cuts out. */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val drawable = imageView.drawable ?: return
        val shown = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        imageView.imageMatrix.mapRect(shown)
        clipView.layout(shown.left.toInt(), shown.top.toInt(), shown.right.toInt(), shown.bottom.toInt())
    }

    fun setImageBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        showRotated()
    }

    fun setAspectRatio(ratio: ClipView.AspectRatio) {
        clipView.aspectRatio = ratio
    }

    fun rotateImage() {
        degrees = (degrees + 90f) % 360f
        showRotated()
    }

    fun reset() {
        degrees = 0f
        scale = 1f
        showRotated()
    }

    /** The zoom of the photo; 1 when it is not zoomed. */
    fun oldDist(): Float = scale

    fun degreesRotated(): Float = degrees

    private fun rotated(): Bitmap? {
        val source = bitmap ?: return null
        if (degrees == 0f) return source
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun showRotated() {
        imageView.setImageBitmap(rotated())
    }

    fun clip(): ImageClipData {
        val shown = rotated() ?: return ImageClipData(angle = degrees.toInt())
        val frame = clipView.frameIn(shown.width.toFloat(), shown.height.toFloat())
        val x = frame.left.toInt()
        val y = frame.top.toInt()
        val w = frame.width().toInt().coerceIn(1, shown.width - x)
        val h = frame.height().toInt().coerceIn(1, shown.height - y)
        val crop = Bitmap.createBitmap(shown, x, y, w, h)
        val file = File(context.cacheDir, "clip_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { crop.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return ImageClipData(crop, file.absolutePath, "", x, y, w, h, degrees.toInt())
    }
}
