package com.ralrofen.libs.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.OutputStream

/**
 * Adds an image to the shared Pictures collection under Pictures/relativePath and lets write fill
 * it. Returns the new item's uri, or null when it could not be written.
 */
private fun Context.insertImage(fileName: String, relativePath: String, write: (OutputStream) -> Unit): Uri? {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        put(MediaStore.Images.Media.MIME_TYPE, if (fileName.endsWith(".png", true)) "image/png" else "image/jpeg")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + relativePath)
        } else {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), relativePath)
            dir.mkdirs()
            put(MediaStore.Images.Media.DATA, File(dir, fileName).absolutePath)
        }
    }
    val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
    return try {
        contentResolver.openOutputStream(uri)?.use(write) ?: return null
        uri
    } catch (e: Exception) {
        contentResolver.delete(uri, null, null)
        null
    }
}

/** Saves the bitmap to the album as a JPEG (PNG for a ".png" name). */
fun Bitmap.saveToAlbum(context: Context, fileName: String, relativePath: String): Uri? =
    context.insertImage(fileName, relativePath) {
        compress(if (fileName.endsWith(".png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, it)
    }

/** Copies the image file into the album. */
fun File.copyToAlbum(context: Context, fileName: String, relativePath: String): Uri? =
    context.insertImage(fileName, relativePath) { out -> inputStream().use { it.copyTo(out) } }
