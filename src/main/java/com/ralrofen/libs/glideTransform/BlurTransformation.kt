/*
 * Blurs an image inside Glide's transformation pipeline: it copies a smaller version of the bitmap
 * into an ARGB int array, runs three rounds of a horizontal and a vertical box blur on that array
 * in place, and scales the result back to the source size. radius and sampling go into the disk
 * cache key, equals and hashCode, so images with different settings are cached apart.
 */
package com.ralrofen.libs.glideTransform

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Blurs the image: it is scaled down by sampling, box-blurred three times with the given radius
 * (which comes close to a Gaussian blur), and scaled back up.
 */
class BlurTransformation(private val radius: Int = 25, private val sampling: Int = 1) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // A side below sampling would give 0, so it is raised to 1; a 3 px wide image with
        // sampling 4 becomes 1 px wide.
        val w = (toTransform.width / sampling).coerceAtLeast(1)
        val h = (toTransform.height / sampling).coerceAtLeast(1)
        // The copy is a mutable ARGB_8888 bitmap, so setPixels can write the packed ARGB ints back
        // into it.
        val small = Bitmap.createScaledBitmap(toTransform, w, h, true).copy(Bitmap.Config.ARGB_8888, true)
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        repeat(3) {
            // Rows: each of the h lines holds w pixels one apart, and lines start w apart.
            boxBlur(pixels, w, h, 1, w)
            // Columns: each of the w lines holds h pixels w apart, and lines start one apart.
            boxBlur(pixels, h, w, w, 1)
        }
        small.setPixels(pixels, 0, w, 0, 0, w, h)
        return Bitmap.createScaledBitmap(small, toTransform.width, toTransform.height, true)
    }

    /** Blurs every line of length len along step, with a running window sum; lines are lineStep apart. */
    private fun boxBlur(pixels: IntArray, len: Int, count: Int, step: Int, lineStep: Int) {
        // The line is copied first because pixels is overwritten while the window still needs the
        // line's original values.
        val line = IntArray(len)
        for (l in 0 until count) {
            val base = l * lineStep
            for (i in 0 until len) line[i] = pixels[base + i * step]
            val sum = IntArray(4)
            fun add(c: Int, sign: Int) {
                sum[0] += sign * (c ushr 24); sum[1] += sign * (c shr 16 and 0xff)
                sum[2] += sign * (c shr 8 and 0xff); sum[3] += sign * (c and 0xff)
            }
            // The starting window covers pixels 0 to radius, or fewer when the line is shorter.
            for (j in 0..minOf(radius, len - 1)) add(line[j], 1)
            for (i in 0 until len) {
                // The divisor counts only the window pixels inside the line: with radius 2, i = 0
                // averages 3 pixels and a middle pixel averages 5.
                val n = minOf(i + radius, len - 1) - maxOf(i - radius, 0) + 1
                pixels[base + i * step] = (sum[0] / n shl 24) or (sum[1] / n shl 16) or (sum[2] / n shl 8) or (sum[3] / n)
                // The window slides one pixel: the pixel that enters on the right is added and the
                // one that leaves on the left is subtracted.
                if (i + radius + 1 < len) add(line[i + radius + 1], 1)
                if (i - radius >= 0) add(line[i - radius], -1)
            }
        }
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("$ID$radius,$sampling".toByteArray())
    }

    override fun equals(other: Any?): Boolean = other is BlurTransformation && other.radius == radius && other.sampling == sampling

    override fun hashCode(): Int = ID.hashCode() + radius * 1000 + sampling * 10

    private companion object {
        const val ID = "com.ralrofen.libs.glideTransform.BlurTransformation"
    }
}
