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
        val w = (toTransform.width / sampling).coerceAtLeast(1)
        val h = (toTransform.height / sampling).coerceAtLeast(1)
        val small = Bitmap.createScaledBitmap(toTransform, w, h, true).copy(Bitmap.Config.ARGB_8888, true)
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        repeat(3) {
            boxBlur(pixels, w, h, 1, w)
            boxBlur(pixels, h, w, w, 1)
        }
        small.setPixels(pixels, 0, w, 0, 0, w, h)
        return Bitmap.createScaledBitmap(small, toTransform.width, toTransform.height, true)
    }

    /** Blurs every line of length len along step; lines are count apart by lineStep. */
    private fun boxBlur(pixels: IntArray, len: Int, count: Int, step: Int, lineStep: Int) {
        val line = IntArray(len)
        for (l in 0 until count) {
            val base = l * lineStep
            for (i in 0 until len) line[i] = pixels[base + i * step]
            for (i in 0 until len) {
                var a = 0; var r = 0; var g = 0; var b = 0
                val from = (i - radius).coerceAtLeast(0)
                val to = (i + radius).coerceAtMost(len - 1)
                for (j in from..to) {
                    val c = line[j]
                    a += c ushr 24; r += c shr 16 and 0xff; g += c shr 8 and 0xff; b += c and 0xff
                }
                val n = to - from + 1
                pixels[base + i * step] = (a / n shl 24) or (r / n shl 16) or (g / n shl 8) or (b / n)
            }
        }
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("$ID$radius$sampling".toByteArray())
    }

    override fun equals(other: Any?): Boolean = other is BlurTransformation && other.radius == radius && other.sampling == sampling

    override fun hashCode(): Int = ID.hashCode() + radius * 1000 + sampling * 10

    private companion object {
        const val ID = "com.ralrofen.libs.glideTransform.BlurTransformation"
    }
}
