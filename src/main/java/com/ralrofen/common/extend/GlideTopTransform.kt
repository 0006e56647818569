/*
 * Glide bitmap transformation that draws the source image at its own size into the top-left corner
 * of a pooled bitmap of the requested output size. A larger image is cut to its top-left part.
 * Every instance counts as the same transformation for Glide's memory and disk cache keys.
 */
package com.ralrofen.common.extend

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class GlideTopTransform : BitmapTransformation() {
    companion object {
        private const val ID = "com.bumptech.glide.transformations.GlideTopTransform"
        private val ID_BYTES = ID.toByteArray(CHARSET)
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap? {
        val config = toTransform.config ?: Bitmap.Config.ARGB_8888
        // For example, a 100x300 source drawn into a 100x100 output keeps only its top 100 rows,
        // because the destination rect matches the source size and not the output size.
        val result = pool[outWidth, outHeight, config]
        result.setHasAlpha(true)
        val right = 0f + toTransform.width
        val bottom = 0f + toTransform.height
        val rectF = RectF(0f, 0f, right, bottom)
        val canvas = Canvas(result)
        canvas.drawBitmap(toTransform, null, rectF, null)
        return result
    }

    /**
     * All instances compare equal and share the fixed hash below, which fits the single ID written
     * into the disk cache key.
     */
    override fun equals(other: Any?): Boolean {
        return other is GlideTopTransform
    }

    override fun hashCode(): Int {
        return 1539690746
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
    }
}
