/*
 * Builds and launches compression jobs from the me.shouheng.compress library. The image is given
 * as a file path or, from Android Q on when the path is not a file, as a content URI string.
 * getCompressor reads the source size, or decodes a rotated bitmap from the URI. It then sets
 * quality 60, the cache directory as output and a maximum just over the source size.
 * compressByCompressor forwards the library's callbacks to Callback.
 */
package com.ralrofen.common.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.ralrofen.libs.BaseApplication
import java.io.File
import java.io.IOException
import kotlin.io.readBytes
import me.shouheng.compress.Compress
import me.shouheng.compress.RequestBuilder
import me.shouheng.compress.strategy.Strategies
import me.shouheng.compress.strategy.compress.Compressor

object ImageCompressorUtils {
  interface Callback<T> {
    fun onSuccess(result: T)
    fun onStart()
    fun onError(throwable: Throwable)
  }

  /**
   * RGB_565 has no alpha and uses two bytes per pixel; every compressor built here uses this
   * setting.
   */
  private var config = Bitmap.Config.RGB_565
  private var scaleMode = 0

  /**
   * An empty path reports onError without onStart, and a null compressor from getCompressor
   * triggers no callback at all.
   */
  fun compressByCompressor(filePath: String, callback: Callback<File>, context: Context = BaseApplication.gContext) {
    if (filePath.isEmpty()) {
      callback.onError(IOException("filePath is null or empty"))
      return
    }
    getCompressor(context, filePath)?.apply {
      setCompressListener(object : RequestBuilder.Callback<File> {
        override fun onStart() {
          callback.onStart()
        }

        override fun onSuccess(result: File) {
          callback.onSuccess(result)
        }

        override fun onError(throwable: Throwable) {
          callback.onError(throwable)
        }
      })
      launch()
    }
  }

  fun getCompressor(context: Context = BaseApplication.gContext, filePath: String = ""): Compressor? {
    val newOpts = BitmapFactory.Options()
    var bitmap: Bitmap? = null
    newOpts.inJustDecodeBounds = true
    newOpts.inSampleSize = 1

    val w: Int
    val h: Int
    val compress: Compress = when {
      // Before Q every path goes through the file branch, and so does any existing file from Q on;
      // otherwise the string is parsed as a content URI.
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !File(filePath).isFile -> {
        val uri = Uri.parse(filePath)

        var bytes: ByteArray? = null
        try {
          context.contentResolver?.openInputStream(uri)?.use {
            val degree = PhotoRotateUtils.readPictureDegree(it)

            bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
            bitmap = bitmap?.let { source -> PhotoRotateUtils.rotaingImageView(degree, source) }

            bytes = it.readBytes()
          }
        } catch (e: Exception) {
          e.printStackTrace()
        }

        // A decoded, rotated bitmap is compressed when there is one. With only raw bytes, the size
        // comes from a bounds-only decode, and with neither there is no compressor.
        if (bitmap != null && bytes != null) {
          w = bitmap!!.width
          h = bitmap!!.height

          Compress.with(context, bitmap!!)
        } else if (bytes != null) {
          BitmapFactory.decodeByteArray(bytes, 0, bytes!!.size, newOpts)

          w = newOpts.outWidth
          h = newOpts.outHeight

          Compress.with(context, bytes!!)
        } else {
          return null
        }
      }

      else -> {
        val file = File(filePath)
        // The bounds-only decode fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(file.absolutePath, newOpts)

        w = newOpts.outWidth
        h = newOpts.outHeight

        Compress.with(context, file)
      }
    }

    val compressor = compress
        .setQuality(60)
        .setTargetDir(context.cacheDir.path)
        .strategy(Strategies.compressor())
        .setConfig(config)
        // At a max of the photo's own size the library scales by 1, gets the same bitmap back from
        // Bitmap.createBitmap and recycles it before writing; a max above the photo with
        // ignoreIfSmaller keeps the photo's size without that step.
        .setMaxWidth(w + 1f)
        .setMaxHeight(h + 1f)
        .setIgnoreIfSmaller(true)
        .setScaleMode(scaleMode)
    newOpts.inJustDecodeBounds = false
    return compressor
  }
}
