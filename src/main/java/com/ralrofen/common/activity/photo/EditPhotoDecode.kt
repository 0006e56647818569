package com.ralrofen.common.activity.photo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.widget.ImageView
import androidx.annotation.StringRes
import com.ralrofen.common.R
import com.ralrofen.common.util.PhotoRotateUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import java.io.File

/** The longest side a photo is decoded at on the edit screen; larger photos are subsampled. */
internal const val imageLoaderMax = 2048

internal fun readPictureDegree(file: File): Int = PhotoRotateUtils.readPictureDegree(null, file.path)

internal fun readPictureDegree(path: String): Int = PhotoRotateUtils.readPictureDegree(null, path)

/** A new bitmap: this one turned by degree (a copy for 0), as the caller recycles the one it decoded. */
internal fun rotateBitmap(bitmap: Bitmap, degree: Float): Bitmap? {
    if (degree == 0f) return bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
    val matrix = Matrix().apply { postRotate(degree) }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/** Where the face guide sits on the screen, in window pixels. */
internal fun convertFDToAndroidFD(activity: Activity): Rect {
    val rect = Rect()
    activity.findViewById<ImageView>(R.id.iv_face_rect)?.getGlobalVisibleRect(rect)
    return rect
}

/**
 * The photo kept for a face photo: a copy of the upright bitmap (the decoded bitmaps are recycled
 * right after), logged with its EXIF degree and the face guide it is shown under.
 */
internal fun rotateFaceVector(degree: Int, bitmap: Bitmap, faceGuide: Rect): Bitmap {
    Flog.d("face photo ${bitmap.width}x${bitmap.height}, degree $degree, guide $faceGuide")
    return bitmap.copy(Bitmap.Config.ARGB_8888, true)
}

/** Times a step of the decoding in the log. */
internal class TimedTag(private val name: String) {
    fun <T> functime(block: () -> T): T {
        val start = System.currentTimeMillis()
        return block().also { Flog.d("$name: ${System.currentTimeMillis() - start} ms") }
    }
}

internal fun tag(name: String) = TimedTag(name)

/** Shows this text followed by the string resource as a toast. */
internal fun String.toast(@StringRes res: Int) {
    ToastUtils.textToast(this + string(res))
}
