/*
 * Marks my account hidden and gives it one photo before sign-in, then goes from the Me tab through
 * edit profile to its preview. It waits until the preview's list holds the section keyed "41" and
 * checks that the album shows the photo. It then fires the last clickable span in that section's
 * text. The app's user and the server's settings must both end up unhidden.
 */
package com.ralrofen.profile

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.discover.MemberTest
import com.ralrofen.discover.Members
import com.ralrofen.profile.adapter.UserProfileAdapter
import com.ralrofen.profile.adapter.UserProfilePhotosAdapter
import com.ralrofen.profile.fragment.ProfileFragment
import com.ralrofen.user.UserBackend
import com.ralrofen.user.activity.EditProfileActivity
import com.ralrofen.user.photos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.StandIn

/** The preview of my own hidden profile shows my photos, offers to unhide it, and unhiding reaches the server. */
@RunWith(RobolectricTestRunner::class)
class ProfilePreviewTest : MemberTest() {
    @Test
    fun unhidingFromThePreview() {
        StandIn.launch()
        val me = Members.add("hana", gender = 2, seeking = 1)
        // Set before sign-in so the signed-in user loads as hidden and the preview offers to
        // unhide.
        synchronized(Members.server.lock) { me.profile["hidden"] = 1 }
        val photo = UserBackend.photos(me, 1).single()
        Members.signIn(me)

        // Me tab > edit profile > the Preview title of its indicator.
        val tab = StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_profile)
        StandIn.tap(tab.requireView().findViewById(com.ralrofen.user.R.id.editProfileLayer))
        val edit = StandIn.next(EditProfileActivity::class.java)
        // Child 1 of the ivTop indicator is the Preview title.
        StandIn.tap(edit.findViewById<ViewGroup>(com.ralrofen.user.R.id.ivTop).getChildAt(1))
        // Returns null until the preview fragment exists and has a view.
        fun rows() = edit.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().firstOrNull()?.view?.findViewById<RecyclerView>(R.id.rvProfile)
        StandIn.until { (rows()?.adapter as? UserProfileAdapter)?.data?.contains("41") == true }
        // The album section's grid shows my public photo.
        assertEquals(listOf(photo), (Members.album(edit).adapter as UserProfilePhotosAdapter).data.map { it.attachId })
        val list = rows()!!
        val adapter = list.adapter as UserProfileAdapter
        val row = adapter.data.indexOf("41")
        assertTrue(row >= 0)
        list.scrollToPosition(row)
        // Idling the looper lays out the scrolled row so its holder can be found.
        shadowOf(Looper.getMainLooper()).idle()
        val tip = list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(R.id.tvContent)
        (tip.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).last().onClick(tip) }
        // The app's own user copy changes only after the server answers.
        StandIn.until { UserManager.instance.user?.hidden == 0 }

        // The server keeps the setting as the string "0" under hidden_all.
        assertEquals("0", Members.server.accounts[me.id]!!.settings["hidden_all"])
        assertEquals(0, UserManager.instance.user?.hidden)
    }
}
