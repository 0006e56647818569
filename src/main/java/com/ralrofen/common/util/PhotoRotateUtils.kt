/*
 * Reads EXIF rotation from images and rotates bitmaps, with one variant that also shrinks large
 * results. Both rotation methods recycle the input bitmap whenever they return a different object.
 * Callers must therefore use only the returned bitmap afterwards. rotateAndCompressBitmap uses
 * computeSize to choose a decode sample size when the rotated bitmap exceeds the memory limit.
 */
package com.ralrofen.common.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

object PhotoRotateUtils {
    /**
     * This limit is compared with allocationByteCount, the decoded bitmap's memory size, not its
     * file size.
     */
    private const val MAX_ACCEPT_BITMAP_SIZE = 10 * 1024 * 1024

    /**
     * 读取照片的旋转角度
     *
     * @param inputStream 图片的文件流
     * @param path        图片路径
     * @return 旋转角度
     */
    fun readPictureDegree(inputStream: InputStream? = null, path: String? = null): Int {
        var degree = 0
        try {
            // The stream is used when given; the path is used only otherwise. If both are null,
            // the !! throws a NullPointerException, which the IOException catch does not handle.
            val exifInterface = inputStream?.let {
                ExifInterface(it)
            } ?: ExifInterface(path!!)
            val orientation = exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            // Any other orientation value, including flipped or transposed ones, leaves the degree
            // at 0, as does a read failure.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> degree = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> degree = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> degree = 270
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return degree
    }

    fun rotaingImageView(angle: Int, bitmap: Bitmap): Bitmap? {
        //旋转图片 动作
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        // 创建新的图片
        var returnBm: Bitmap? = null
        try {
            // If memory runs out, returnBm stays null and the original bitmap is returned
            // unrotated.
            returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } catch (e: OutOfMemoryError) {
        }
        if (returnBm == null) {
            returnBm = bitmap
        }
        // createBitmap can return the source itself, for example at angle 0 on an immutable
        // full-size bitmap. The identity check stops the result from being recycled.
        if (bitmap != returnBm) {
            bitmap.recycle()
        }
        return returnBm
    }

    /**
     * 旋转并且自动压缩照片，将照片大小限制在10M以内
     *
     * @param angle
     * @param bitmap
     * @return
     */
    fun rotateAndCompressBitmap(angle: Int, bitmap: Bitmap,
                                maxSize: Int = MAX_ACCEPT_BITMAP_SIZE): Bitmap? {
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        var returnBm: Bitmap? = null
        try {
            returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // For example, 4000x3000 ARGB_8888 takes 48,000,000 bytes, above 10,485,760, so it is
            // JPEG-encoded at quality 100 and decoded again, smaller.
            if (returnBm.allocationByteCount > maxSize) {
                //压缩方案
                val byteArrayOutputStream = ByteArrayOutputStream()
                //质量压缩方法，回去压缩后的字节数组
                returnBm.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)

                //定义压缩参数
                val options = BitmapFactory.Options()
                // Tracing 4000x3000 gives scale 0.75 and a long side of 4000, which is under 4990,
                // so the sample size is 2 and the result is about 2000x1500. The decoder may round
                // the sample size to a power of two.
                options.inSampleSize = computeSize(returnBm.width, returnBm.height)
                val byteArray = byteArrayOutputStream.toByteArray()
                returnBm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, options)

            }
        } catch (e: OutOfMemoryError) {
            // An out-of-memory error at any step, including compression, falls back to the
            // untouched input bitmap.
            returnBm = null
        }
        if (returnBm == null) {
            returnBm = bitmap
        }
        if (bitmap != returnBm) {
            bitmap.recycle()
        }
        return returnBm
    }

    private fun computeSize(srcWidth: Int, srcHeight: Int): Int {
        var inSampleSize = 1
        var srcWidth = srcWidth
        var srcHeight = srcHeight
        // Odd sides are rounded up to even, for example 1001 becomes 1002.
        srcWidth = if (srcWidth % 2 == 1) srcWidth + 1 else srcWidth
        srcHeight = if (srcHeight % 2 == 1) srcHeight + 1 else srcHeight
        val longSide = Math.max(srcWidth, srcHeight)
        val shortSide = Math.min(srcWidth, srcHeight)
        val scale = shortSide.toFloat() / longSide
        if (scale <= 1 && scale > 0.5625) {
            return if (longSide < 1664) {
                inSampleSize
            } else if (longSide < 4990) {
                2
            } else if (longSide in 4991..10239) {
                4
            } else {
                (longSide / 1280).let {
                    if (it == 0) {
                        inSampleSize
                    } else {
                        it
                    }
                }
            }
        } else if (scale <= 0.5625 && scale > 0.5) {
            // For example, 3000x1600 gives scale about 0.533, and 3000 / 1280 gives a sample size
            // of 2.
            return (longSide / 1280).let {
                if (it == 0) {
                    inSampleSize
                } else {
                    it
                }
            }
        } else {
            // This equals the short side divided by 1280, rounded up. For example, 6000x2000 gives
            // ceil(2000 / 1280) = 2.
            return Math.ceil((longSide / (1280.0 / scale))).toInt()
        }
    }
}
