/*
 * Drives the profile-comment and photo-comment pages through ARouter as two signed-in members in
 * turn: one posts a comment, then the owner reopens the same page, acts on the row, and the
 * outcome is checked through ApiService. The private open routes by profile id, and the photo
 * test's local open also passes the second photo's attach id, so both members land on the same
 * photo. Each signIn or use call switches the session that the next page and API calls run under,
 * so every step must come after the switch it needs.
 */
package com.ralrofen.user

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.ProfileCommentEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.data.entity.ProfilePhotoCommentEntity
import com.ralrofen.user.activity.PhotoCommentActivity
import com.ralrofen.user.activity.ProfileCommentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** A member comments on my profile; I see it and hide it from other visitors. A comment on one of my photos stays with that photo, and I delete it. */
@RunWith(RobolectricTestRunner::class)
class ProfileCommentTest {
    /**
     * The profile id string goes through toInt, so it must be numeric; the result is the rv_list
     * of the ProfileCommentActivity that StandIn.next picks up after the route.
     */
    private fun open(profile: String): RecyclerView {
        ARouter.getInstance().build("/user/profileComment").withInt("key_profile_id", profile.toInt()).navigation()
        return StandIn.next(ProfileCommentActivity::class.java).findViewById(com.ralrofen.common.R.id.rv_list)
    }

    @Test
    fun aCommentShowsOnMyProfileAndIHideIt() {
        val me = UserBackend.signIn("xia")
        // Signing a second member in after the owner makes the comment come from a visitor, not
        // from the profile's owner.
        UserBackend.signIn("yan")
        val theirs = open(me.id)
        // Waits for the comment field to become enabled before typing, so the text goes into a
        // field the page has made ready.
        theirs.rootView.findViewById<EditText>(R.id.et_comment).apply { StandIn.until { isEnabled }; setText("Lovely photos") }
        StandIn.tap(theirs.rootView.findViewById(R.id.tv_post))
        val comments = theirs.adapter as BaseQuickAdapter<ProfileCommentEntity, *>
        StandIn.until { comments.data.size == 1 }
        assertEquals("Lovely photos", comments.data[0].text)

        UserBackend.use(me)
        val mine = open(me.id)
        val adapter = mine.adapter as BaseQuickAdapter<ProfileCommentEntity, *>
        StandIn.until { adapter.data.size == 1 }
        assertFalse(listOf(R.id.et_comment, R.id.tv_post).any { mine.rootView.findViewById<View>(it).isShown }) // no comment box on my own page
        StandIn.until { mine.findViewHolderForAdapterPosition(adapter.headerLayoutCount) != null } // laid out by the page itself
        // headerLayoutCount is the adapter position of the first comment, because header views
        // come before the data; with one header the comment row sits at position 1.
        StandIn.tap(mine.findViewHolderForAdapterPosition(adapter.headerLayoutCount)!!.itemView.findViewById(R.id.tvHideStatus))
        StandIn.until { adapter.data[0].commentStatus == 2 }
        // A third member then asks the server, so the empty list shows what other visitors get
        // once the comment's status is 2.
        UserBackend.signIn("zed")
        assertEquals(0, ApiService.api.getProfileComments(me.id.toInt(), 1).blockingFirst()!!.data!!.size)
    }

    @Test
    fun aCommentOnMyPhotoStaysWithItAndIDeleteIt() {
        val me = UserBackend.account("uma")
        val (first, second) = UserBackend.photos(me, 2)
        // Opens the photo comment page on the owner's profile and the second photo; the visitor
        // and the owner both call it, so they see the same photo's comments.
        fun open(): RecyclerView {
            ARouter.getInstance().build("/user/photoComment").withInt("key_profile_id", me.id.toInt()).withString("key_attach_id", second).navigation()
            return StandIn.next(PhotoCommentActivity::class.java).findViewById(com.ralrofen.common.R.id.rv_list)
        }
        UserBackend.signIn("vic")
        val theirs = open()
        theirs.rootView.findViewById<EditText>(R.id.et_comment).setText("Great view")
        StandIn.tap(theirs.rootView.findViewById(R.id.tv_post))
        StandIn.until { (theirs.adapter as BaseQuickAdapter<*, *>).data.size == 1 }
        // Asking for the first photo's comments returns none, which shows the comment was filed
        // under the second photo's attach id only.
        assertEquals(0, ApiService.api.getProfilePhotoComments(me.id.toInt(), first, 1).blockingFirst()!!.data!!.size)

        UserBackend.use(me)
        val mine = open()
        val adapter = mine.adapter as BaseQuickAdapter<ProfilePhotoCommentEntity, *>
        StandIn.until { adapter.data.size == 1 }
        assertEquals("Great view", adapter.data[0].commentContent)
        StandIn.until { mine.findViewHolderForAdapterPosition(adapter.headerLayoutCount) != null }
        StandIn.tap(mine.findViewHolderForAdapterPosition(adapter.headerLayoutCount)!!.itemView.findViewById(R.id.iv_delete))
        // The delete asks for confirmation; tapping btn_right on the latest dialog goes ahead with
        // it.
        StandIn.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.btn_right))
        StandIn.until { adapter.data.isEmpty() }
        // The server check asks for the second photo, the one the comment was on.
        assertEquals(0, ApiService.api.getProfilePhotoComments(me.id.toInt(), second, 1).blockingFirst()!!.data!!.size)
    }
}
