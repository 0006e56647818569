package com.ralrofen.agora

import activity.EditVideoActivity
import activity.RecordActivity
import android.Manifest
import android.media.MediaMetadataRetriever
import com.ralrofen.common.router.go
import com.ralrofen.record_video.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import start.StandIn
import java.io.File

/** The record page opens; a video too long for the gallery goes through the editor, and the clip comes back as the pick. */
@RunWith(RobolectricTestRunner::class)
class TrimVideoTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    /** With the camera and microphone granted, the record page opens its camera as it shows (no screen of the tree links it). */
    @Test
    fun recordPageOpens() {
        StandIn.launch()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        assertFalse(Robolectric.buildActivity(RecordActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun editedClipComesBackToTheGallery() {
        val video = File(RuntimeEnvironment.getApplication().cacheDir, "long.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000")
        val start = StandIn.launch()
        // GalleryActivity opens the editor so for a video over its 30 s limit.
        go("/recordVideo/edit", start, 100003) {
            withString("video_path", video.path)
            withBoolean("by_result", true)
            withInt("min_duration", 10)
            withInt("max_duration", 30 * 1000)
        }
        val editor = StandIn.next(EditVideoActivity::class.java)
        StandIn.tap(editor.findViewById(R.id.btDone))

        StandIn.until { editor.isFinishing }
        assertEquals(1001, shadowOf(editor).resultCode)
        val clip = File(shadowOf(editor).resultIntent.getStringExtra("video_path")!!)
        assertNotEquals(video.path, clip.path)
        assertArrayEquals(video.readBytes(), clip.readBytes())
    }
}
