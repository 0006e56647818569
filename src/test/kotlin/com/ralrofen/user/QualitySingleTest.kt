/*
 * Walks a member from the Me tab through the verification hub to the quality-single page, files a
 * work-experience proof with one gallery photo, and checks the upload count, the hub's pending
 * label and an item's status. The server's passQualitySingle then marks the check passed, and the
 * same hub row leads to the certificate page. The private open taps the hub row at adapter
 * position 4 and lays the resulting list out by hand. The upload count is read under server.lock
 * before confirming, so the later comparison counts only what the confirm adds.
 */
package com.ralrofen.user

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import backend.passQualitySingle
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.user.activity.QualitySingleCertificateDownActivity
import com.ralrofen.user.activity.VerificationsQualitySingleActivity
import com.ralrofen.user.adapter.QualitySingleAdapter
import com.ralrofen.user.activity.VerifyQualitySingleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.StandIn

/**
 * A member sends proof of their work experience from the hub's quality-single row; the proof is uploaded, and
 * on reopening the hub the row and the page it opens show the check pending; once it passes, the row opens the certificate.
 */
@RunWith(RobolectricTestRunner::class)
class QualitySingleTest {
    /** The quality-single page that the hub's last row opens. */
    private fun open(hub: RecyclerView): RecyclerView {
        StandIn.tap(hub.findViewHolderForAdapterPosition(4)!!.itemView.findViewById(R.id.clRoot))
        // Measuring and laying out in a 1080 by 2000 box creates view holders at once;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        return StandIn.next(VerifyQualitySingleActivity::class.java).findViewById<RecyclerView>(R.id.rv_quality_single)
            .apply { measure(0, 0); layout(0, 0, 1080, 2000) }
    }

    @Test
    fun sendsWorkExperienceProof() {
        val quentin = UserBackend.signIn("quentin")
        val me = StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_profile).requireView()
        val items = open(UserBackend.hub(me))
        StandIn.tap(items.findViewHolderForAdapterPosition(0)!!.itemView)
        val page = StandIn.next(VerificationsQualitySingleActivity::class.java)
        page.findViewById<EditText>(R.id.et_quality_title).setText("Engineer at a bridge builder")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO,
            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
        val photos = page.findViewById<RecyclerView>(R.id.rv_quality_photo)
        // addTile waits for the photo grid's first tile to have a height, and galleryPick hands
        // the picked photo back to this page as an activity result.
        UserBackend.galleryPick(page, UserBackend.addTile(photos))
        val uploads = synchronized(UserBackend.server.lock) { UserBackend.server.uploads.size }
        StandIn.tap(page.findViewById(R.id.tv_confirm))
        StandIn.until { page.isFinishing }
        // Exactly one new upload is expected, the single picked photo: for example, 5 uploads
        // before the confirm must become 6.
        assertEquals(uploads + 1, synchronized(UserBackend.server.lock) { UserBackend.server.uploads.size })
        // The hub is reopened from the same Me tab view, so its row reflects the proof just sent.
        val hub = UserBackend.hub(me)
        assertEquals(app.getString(R.string.pending), hub.findViewHolderForAdapterPosition(4)!!.itemView.findViewById<android.widget.TextView>(R.id.tvVerifyPending).text)
        // Among the page's items, the first one with type 2 must have status 0 while the check is
        // pending.
        assertEquals(0, (open(hub).adapter as QualitySingleAdapter).data.first { it.type == 2 }.status)

        // The check passes: from the main screen again, the hub's row opens the certificate, issued with the username.
        UserBackend.server.passQualitySingle(quentin)
        // A new main screen and hub are built after the pass, so the row's state comes from a
        // fresh load rather than from the earlier hub.
        val passed = UserBackend.hub(StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_profile).requireView())
        StandIn.tap(passed.findViewHolderForAdapterPosition(4)!!.itemView.findViewById(R.id.clRoot))
        val certificate = StandIn.next(QualitySingleCertificateDownActivity::class.java)
        // The name and its selection are checked only once the certificate image has a drawable.
        StandIn.until { certificate.findViewById<ImageView>(R.id.iv_certificate).drawable != null }
        // The expected text is a fixed prefix plus the profile's username in upper case: a
        // username of ann reads Certificate user name ANN.
        assertEquals("Certificate user name " + quentin.profile["username"].toString().uppercase(),
            certificate.findViewById<TextView>(R.id.tv_user_name).text.toString())
        assertTrue(certificate.findViewById<View>(R.id.rb_user_name).isSelected)
        assertNotNull(certificate.findViewById<ImageView>(R.id.iv_certificate).drawable)
    }
}
