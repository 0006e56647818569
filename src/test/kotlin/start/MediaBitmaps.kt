package start

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * MediaStore.Images.Media.getBitmap as Android has it: the picture that the Uri serves, decoded (Robolectric's
 * own shadow answers a blank 100 px bitmap, so a photo picked in the gallery was uploaded at 100 px).
 */
@Implements(MediaStore.Images.Media::class)
class MediaBitmaps {
    companion object {
        @JvmStatic @Implementation
        fun getBitmap(cr: ContentResolver, url: Uri): Bitmap? = cr.openInputStream(url)?.use { BitmapFactory.decodeStream(it) }
    }
}
