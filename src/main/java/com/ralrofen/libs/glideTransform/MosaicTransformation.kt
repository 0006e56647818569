/*
 * Pixelates the image by shrinking it to one pixel per block and scaling it back up; blockSize
 * goes into the cache key, equals and hashCode.
 */
package com.ralrofen.libs.glideTransform

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/** Pixelates the image into square blocks of blockSize px. */
class MosaicTransformation(private val blockSize: Int = 10) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val w = toTransform.width
        val h = toTransform.height
        // Filtering is off, so the scaling picks single pixels instead of blending; a 100 px side
        // with blockSize 10 shrinks to 10 px.
        val small = Bitmap.createScaledBitmap(
            toTransform, (w / blockSize).coerceAtLeast(1), (h / blockSize).coerceAtLeast(1), false
        )
        // Scaling back without filtering spreads each small pixel over a square about blockSize
        // wide, which keeps the block edges hard.
        return Bitmap.createScaledBitmap(small, w, h, false)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("$ID$blockSize".toByteArray())
    }

    override fun equals(other: Any?): Boolean = other is MosaicTransformation && other.blockSize == blockSize

    override fun hashCode(): Int = ID.hashCode() + blockSize

    private companion object {
        const val ID = "com.ralrofen.libs.glideTransform.MosaicTransformation"
    }
}
