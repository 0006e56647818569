/*
 * Drives the social media badges flow end to end under Robolectric. It opens the badges list and
 * taps the row whose type is "2", then adds a photo on the detail page's picture grid, enters an
 * account URL and sends. It then reads the server's badge record, keyed by the member's id paired
 * with that type, and checks the URL and the single attachment. Last, it checks that the list row
 * turns to status "0" with its pending label visible.
 */
package com.ralrofen.module_center

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import backend.boards
import com.ralrofen.discover.MemberTest
import com.ralrofen.module_center.social_badges.SocialMediaBadgesActivity
import com.ralrofen.module_center.social_badges.SocialMediaBadgesAdapter
import com.ralrofen.module_center.social_badges.SocialMediaBadgesDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** A member submits a social media account for a badge with a screenshot added on its grid's add tile; the list shows it pending. */
@RunWith(RobolectricTestRunner::class)
class SocialMediaBadgesTest : MemberTest() {
    @Test
    fun submitsAnAccountForReview() {
        val me = Center.signIn("sami")
        val page = Center.open(16, SocialMediaBadgesActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.rv_list)
        val badges = list.adapter as SocialMediaBadgesAdapter
        // The index is looked up only after the list holds six entries; on a list still loading,
        // indexOfFirst would return -1 and the tap would miss.
        StandIn.until { badges.data.size == 6 }
        val facebook = badges.data.indexOfFirst { it.type == "2" }
        StandIn.tap(Boards.row(list, facebook))

        val detail = StandIn.next(SocialMediaBadgesDetailActivity::class.java)
        Boards.addPhoto(detail, detail.findViewById(R.id.recycler_picture), edited = false)
        detail.findViewById<EditText>(R.id.et_network_content).setText("https://www.facebook.com/sami.badges")
        StandIn.tap(detail.findViewById(R.id.btn_send))

        val stored = Boards.stored { Boards.server.boards.badges[me.id to "2"] }
        assertEquals("https://www.facebook.com/sami.badges", stored?.get("account_url"))
        assertEquals(1, (stored?.get("attachments") as List<*>).size)
        StandIn.until { badges.data[facebook].status == "0" }
        assertEquals(View.VISIBLE, Boards.row(list, facebook).findViewById<View>(R.id.tv_pending).visibility)
    }
}
