/*
 * Covers two photo paths under Robolectric. The first builds EditPhotoActivity2 over a generated
 * 900x1600 PNG and registers a MediaPicker edit callback before tapping upload. It then checks the
 * returned crop's ratio, that its file exists and that the screen is finishing. The second goes
 * from the Me tab to ManagePhotoActivity and uploads through the grid's add tile with a caption.
 * It then waits, reading under the server lock, until the member's photo list grows.
 */
package com.ralrofen.common

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.ralrofen.common.activity.photo.EditPhotoActivity2
import com.ralrofen.common.picker.MediaPicker
import com.ralrofen.common.widget.clip.ImageClipData
import com.ralrofen.libs.BaseApplication
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.user.UserBackend
import com.ralrofen.user.activity.ManagePhotoActivity
import com.ralrofen.user.photos
import com.ralrofen.user.uploadOne
import start.StandIn
import java.time.Duration

/** Crop a photo: the edit screen cuts a 3:4 crop, saves it, and hands it to the picker's caller. */
@RunWith(RobolectricTestRunner::class)
class EditPhotoCropTest {
    @Test
    fun croppedPhotoReachesThePickerCallback() {
        val app = RuntimeEnvironment.getApplication() as BaseApplication
        val photo = File(app.cacheDir, "photo.png")
        // The source is 9:16 (900/1600 = 0.5625), so a 3:4 result (0.75) can only come from the
        // crop and not from the image's own shape.
        photo.outputStream().use { Bitmap.createBitmap(900, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(app, EditPhotoActivity2::class.java).putStringArrayListExtra("edit_photo_paths", arrayListOf(photo.path))
        val controller = Robolectric.buildActivity(EditPhotoActivity2::class.java, intent).setup()
        var result: List<ImageClipData>? = null
        // The callback is registered before the upload click, so the result has somewhere to go.
        MediaPicker.with(app, controller.get()).byEdit().setImagePath(photo.path).onResult { result = it }

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        controller.get().findViewById<View>(R.id.iv_upload).performClick()
        // Runs the posted work that saves the crop and delivers it, before result is read.
        shadowOf(Looper.getMainLooper()).idle()

        val crop = result!!.single()
        // A 900x1200 crop gives exactly 0.75; the uncropped 0.5625 is far outside the 0.01
        // tolerance.
        assertEquals(3f / 4f, crop.crop_witdh.toFloat() / crop.crop_height, 0.01f)
        assertTrue(File(crop.imagePath).exists())
        assertTrue(controller.get().isFinishing)
    }

    /** The Me tab's photo opens Manage photos; its add tile's photo goes through the editor, then the caption page, and the server keeps the caption. */
    @Test
    fun captionedPhotoIsUploadedWithItsCaption() {
        val me = UserBackend.account("cap")
        // With one existing photo, the grid is awaited at two items and the add tile used below
        // sits at position 1.
        UserBackend.photos(me, 1)
        val tab = StandIn.tab(StandIn.main(me), com.ralrofen.common.R.id.navigation_profile).requireView()
        StandIn.tap(tab.findViewById(com.ralrofen.user.R.id.iv_avatar))
        val page = StandIn.next(ManagePhotoActivity::class.java)
        val grid = page.findViewById<RecyclerView>(com.ralrofen.user.R.id.rv_photos)
        StandIn.until { grid.adapter?.itemCount == 2 }
        // The RecyclerView needs a measure and layout pass before findViewHolderForAdapterPosition
        // can return a bound holder; without it the !! below throws.
        grid.measure(0, 0); grid.layout(0, 0, 1080, 1920)
        UserBackend.uploadOne(grid.findViewHolderForAdapterPosition(1)!!.itemView, "At the lake")
        // The upload is answered on another thread, so the photo list is read under the server
        // lock.
        StandIn.until { synchronized(UserBackend.server.lock) { me.photos.size == 2 } }
        // The new photo is the last one, and its "about" entry holds the caption.
        assertEquals("At the lake", me.photos.last()["about"])
    }
}
