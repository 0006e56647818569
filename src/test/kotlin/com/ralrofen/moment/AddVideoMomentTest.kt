/*
 * Posts a video moment by routing to /moment/addMoment2 with a clip path and OPEN_FROM_EDIT, then
 * taps POST and reads the server's timelines. The clip is 256 bytes valued 0 to 255, written to
 * the cache directory. A frame is registered for it with ShadowMediaMetadataRetriever. The test
 * checks the moment's type "18" and its single attachment, and that the uploaded bytes equal the
 * clip's.
 */
package com.ralrofen.moment

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.moment.new_moment.AddMomentActivity2
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import start.StandIn
import java.io.File

/** A video handed to the post screen (as the video editor does) reaches the server as a moment (a photo picked on its add tile: MomentFeedTest). */
@RunWith(RobolectricTestRunner::class)
class AddVideoMomentTest {
    companion object {
        /**
         * The backend is started once for the class, before any test signs in.
         */
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    /** The screen's POST button. */
    private fun post(screen: AddMomentActivity2) = ArrayList<View>().also { screen.window.decorView.findViewsWithText(it, screen.getString(com.ralrofen.common.R.string.post_upper), View.FIND_VIEWS_WITH_TEXT) }
        .first { (it as TextView).text.toString().equals(screen.getString(com.ralrofen.common.R.string.post_upper), true) }

    @Test
    fun givenVideoIsPostedAsVideoMoment() {
        val server = MomentBackend.server
        val filmer = MomentBackend.signIn("filmer")
        val clip = File(RuntimeEnvironment.getApplication().cacheDir, "clip.mp4").apply { writeBytes(ByteArray(256) { it.toByte() }) }
        // The frame the device's decoder would read from the clip.
        ShadowMediaMetadataRetriever.addFrame(clip.path, 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        ARouter.getInstance().build("/moment/addMoment2").withString("KEY_VIDEO_PATH", clip.path).withString("OPEN_FROM", "OPEN_FROM_EDIT").navigation()
        val screen = StandIn.next(AddMomentActivity2::class.java)
        val post = post(screen)
        // POST is tapped only once it is enabled; the test then waits for the screen to finish
        // before reading the server.
        StandIn.until { post.isEnabled }
        StandIn.tap(post)
        StandIn.until { screen.isFinishing }

        // single() fails if this member has no moment, or more than one.
        val moment = server.timelines.values.single { it["userId"] == filmer.id }
        val video = (moment["attachments"] as List<*>).single() as Map<*, *>
        assertEquals("18", moment["timelineType"])
        assertEquals(clip.readBytes().toList(), server.uploads.getValue(video["id"] as String).bytes.toList())
    }
}
