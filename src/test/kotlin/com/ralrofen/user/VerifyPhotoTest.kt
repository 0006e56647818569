package com.ralrofen.user

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.user.activity.VerifyBySelfieActivity
import com.ralrofen.user.activity.VerifyIdActivity
import com.ralrofen.user.activity.VerifyIdPreviewActivity
import com.ralrofen.user.activity.VerifyTakePhotoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** A selfie copying the server's gesture, or a photo of an ID, puts the member's verification under review. */
@RunWith(RobolectricTestRunner::class)
class VerifyPhotoTest {
    @Test
    fun aSelfieWithTheGestureIsSent() {
        val me = UserBackend.signIn("ava")
        // The route starts from ARouter's context, which signIn's launch has pointed at this
        // test's Application.
        ARouter.getInstance().build("/user/verifyBySelfie").navigation()
        val page = StandIn.next(VerifyBySelfieActivity::class.java)
        val loading = page.findViewById<DataLoadingView>(R.id.dataLoading)
        // The selfie page shows its content only once the server's gesture has loaded, and the
        // photo button is tapped after that.
        StandIn.until { loading.currentState == DataLoadingView.TYPE_CONTENT }
        // No camera here: the shot the camera page hands back is a photo file.
        UserBackend.grant()
        StandIn.tap(page.findViewById(R.id.tvTakePhoto))
        val camera = StandIn.started(VerifyTakePhotoActivity::class.java)
        assertTrue(camera.getStringExtra("guideUrl")!!.contains("/files/gesture"))
        val shot = AssetEntity(1, UserBackend.photoFile().path, 0, 0, 1, 1, 1, "selfie.jpg", 0, 0)
        // The selfie page gets the shot as the camera page's result under the "camera_result"
        // extra, so no camera is needed.
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("camera_result", shot as android.os.Parcelable))
        StandIn.tap(page.findViewById(R.id.tvSubmit))
        StandIn.until { page.isFinishing }
        assertEquals(2, me.profile["verified"])
        // The selfie is sent for review only and is not added to the member's photos.
        assertEquals(0, me.photos.size)
    }

    @Test
    fun aPhotoOfAnIdIsSent() {
        val me = UserBackend.signIn("bo")
        ARouter.getInstance().build("/user/verifyId").navigation()
        val page = StandIn.next(VerifyIdActivity::class.java)
        UserBackend.pick(page.findViewById(R.id.btn_continue))
        val preview = StandIn.next(VerifyIdPreviewActivity::class.java)
        // Verify now stays whole on the screen below the picture the member picked.
        val verify = preview.findViewById<View>(R.id.btnUploadVerify)
        // Verify's place depends on the loaded picture, so it is measured only once the preview
        // has a drawable.
        StandIn.until { preview.findViewById<ImageView>(R.id.ivPreview).drawable != null }
        assertTrue(verify.isShown && verify.height > 0 && Rect().let { verify.getGlobalVisibleRect(it) && it.height() == verify.height })
        StandIn.tap(verify)
        StandIn.until { me.profile["verified"] == 2 && ShadowDialog.getLatestDialog() != null }
        // The app's in-memory user shows the review state too, not only the server's record.
        assertEquals(2, UserManager.instance.user!!.verified)
        // The ID page that began the check is finished along with the preview.
        assertTrue(page.isFinishing)
    }
}
