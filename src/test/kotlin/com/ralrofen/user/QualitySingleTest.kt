package com.ralrofen.user

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.user.activity.VerificationsQualitySingleActivity
import com.ralrofen.user.adapter.QualitySingleAdapter
import com.ralrofen.user.activity.VerifyQualitySingleActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.StandIn

/** Job 88: a member sends proof of their work experience; the proof is uploaded and the check shows as pending. */
@RunWith(RobolectricTestRunner::class)
class QualitySingleTest {
    @Test
    fun sendsWorkExperienceProof() {
        UserBackend.signIn("quentin")
        ARouter.getInstance().build("/user/verifyQualitySingle").navigation()
        val hub = StandIn.next(VerifyQualitySingleActivity::class.java)
        val items = hub.findViewById<RecyclerView>(R.id.rv_quality_single)
        items.measure(0, 0); items.layout(0, 0, 1080, 2000)
        StandIn.tap(items.findViewHolderForAdapterPosition(0)!!.itemView)
        val page = StandIn.next(VerificationsQualitySingleActivity::class.java)
        page.findViewById<EditText>(R.id.et_quality_title).setText("Engineer at a bridge builder")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO,
            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
        val photos = page.findViewById<RecyclerView>(R.id.rv_quality_photo)
        photos.measure(0, 0); photos.layout(0, 0, 1080, 2000)
        UserBackend.galleryPick(page, photos.findViewHolderForAdapterPosition(0)!!.itemView)
        val uploads = synchronized(UserBackend.server.lock) { UserBackend.server.uploads.size }
        StandIn.tap(page.findViewById(R.id.tv_confirm))
        StandIn.until { page.isFinishing }
        assertEquals(uploads + 1, synchronized(UserBackend.server.lock) { UserBackend.server.uploads.size })
        StandIn.until { (items.adapter as QualitySingleAdapter).data.first { it.type == 2 }.status == 0 }
        assertEquals(0, (items.adapter as QualitySingleAdapter).data.first { it.type == 2 }.status)
    }
}
