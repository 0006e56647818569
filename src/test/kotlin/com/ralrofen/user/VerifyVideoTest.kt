package com.ralrofen.user

import android.net.Uri
import android.view.View
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.user.activity.VerifyIdByVideoActivity
import com.ralrofen.user.activity.VerifyIdByVideoGuideActivity
import com.ralrofen.user.activity.VerifyVideoPreviewActivity
import com.ralrofen.user.activity.VerifyVideoUploadActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.StandIn
import java.io.File

/** The guide's Start opens the recording page; a recorded video, submitted from its preview, is uploaded and puts the member's verification under review. */
@RunWith(RobolectricTestRunner::class)
class VerifyVideoTest {
    @Test
    fun aRecordedVideoIsSent() {
        val me = UserBackend.signIn("cy")
        // No camera here: the recording is a file, as the recorder leaves one.
        val video = File(RuntimeEnvironment.getApplication().cacheDir, "verify.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        ARouter.getInstance().build("/user/VerifyVideoPreView").withParcelable("uri", Uri.fromFile(video))
            .withString("videoPath", video.path).withLong("duration", 5000).navigation()
        val preview = StandIn.next(VerifyVideoPreviewActivity::class.java)
        StandIn.tap(preview.findViewById(R.id.tvSubmit))
        val upload = StandIn.next(VerifyVideoUploadActivity::class.java)
        StandIn.until { listOf(R.id.clUploadSuccess, R.id.clUploadFail).any { upload.findViewById<View>(it).visibility == View.VISIBLE } }
        assertEquals(View.VISIBLE, upload.findViewById<View>(R.id.clUploadSuccess).visibility)
        assertEquals(2, me.profile["verified"])
        assertEquals(64, UserBackend.server.uploads.values.last().bytes.size)
    }

    @Test
    fun startOpensTheRecordingPage() {
        UserBackend.signIn("dee")
        UserBackend.grant() // and the microphone and storage that a recording needs
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val rows = UserBackend.hub(StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_profile).requireView())
        StandIn.tap(rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.clRoot))
        StandIn.tap(StandIn.next(VerifyIdByVideoGuideActivity::class.java).findViewById(R.id.btn_verify_start))
        // CameraX starts (its Camera2 implementation named in the manifest) and finds no camera on this device.
        val page = StandIn.next(VerifyIdByVideoActivity::class.java)
        StandIn.until { page.isFinishing }
        assertEquals("camera not working", StandIn.toast())
    }
}
