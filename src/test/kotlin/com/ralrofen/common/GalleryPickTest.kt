package com.ralrofen.common

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.ralrofen.common.activity.gallery.GalleryActivity
import com.ralrofen.common.picker.MediaPicker
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.gallery.entity.AssetEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 125, pick photos: the gallery hands the picked photos to the picker's caller on upload. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class GalleryPickTest {
    @Test
    fun uploadHandsTheSelectionToThePicker() {
        val app = RuntimeEnvironment.getApplication() as BaseApplication
        val photo = AssetEntity(7, "/sdcard/a.jpg", 0, 0, 800, 800, 1, "a.jpg", 0, 0)
        val intent = Intent(app, GalleryActivity::class.java)
            .putExtra("max_selected_size", 2)
            .putIntegerArrayListExtra("select_type", arrayListOf(1))
            .putParcelableArrayListExtra("selected_assets", arrayListOf(photo))
        val controller = Robolectric.buildActivity(GalleryActivity::class.java, intent).setup()
        var picked: List<AssetEntity>? = null
        MediaPicker.with(app, controller.get()).byChoosePhoto().onResult { picked = it }

        val upload = controller.get().findViewById<TextView>(R.id.upload)
        assertEquals("UPLOAD ( 1 / 2 )", upload.text.toString())
        upload.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("/sdcard/a.jpg"), picked!!.map { it.path })
        assertTrue(controller.get().isFinishing)
    }
}
