/*
 * Each test adds members to Members.server, opens one member's profile as another, taps through
 * its views and dialogs, and then checks the server's records. Most of these are keyed by a pair
 * (actor to target), so the order in a pair says who did what. The helpers more and section share
 * one pattern: act on the view, wait with StandIn.until for the UI to catch up, then read or tap.
 * Direct writes to the server's records are made under Members.server.lock.
 */
package com.ralrofen.profile

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import backend.center
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.activity.photo.browser.PhotoBrowserActivity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.router.goProfile
import com.ralrofen.discover.MemberTest
import com.ralrofen.discover.Members
import com.ralrofen.message.MessageBackend
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.profile.adapter.UserProfileBaseAdapter
import com.ralrofen.common.dialog.WinkDialog
import com.ralrofen.message.all
import com.ralrofen.moment.ui.moments.UserMomentActivity
import com.shizhefei.view.indicator.FixedIndicatorView
import com.ralrofen.profile.dialog.IceBreakDialog
import com.ralrofen.setting.activity.ReportActivity
import com.ralrofen.user.UserBackend
import com.ralrofen.user.activity.ProfileCommentActivity
import com.ralrofen.user.photos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import ok.WsManager
import start.StandIn
import start.tapRow

/** Another member's profile, its report, block and unblock actions, its comments row, posts row (for moments or a hosted fun event) and the posts page it opens, first date idea and photos' Remind, the server's refusal when that member blocked me, and its like, wink and message. */
@RunWith(RobolectricTestRunner::class)
class MemberProfileTest : MemberTest() {
    /**
     * The block is written before sign-in, so the first load of the profile meets it.
     */
    @Test
    fun aMemberWhoBlockedMeShowsTheServersMessage() {
        StandIn.launch()
        val me = Members.add("mara", gender = 2, seeking = 1)
        val other = Members.add("bert")
        // The key is other.id to me.id, meaning Bert blocked Mara, not the reverse.
        synchronized(Members.server.lock) { Members.server.blocks[other.id to me.id] = "" }
        Members.signIn(me)

        goProfile(other.id, from = "Browse")
        val profile = StandIn.next(UserProfileActivity::class.java)
        StandIn.until { StandIn.toast() != null }

        assertEquals("The user has blocked you.", StandIn.toast())
        assertEquals("", profile.findViewById<TextView>(R.id.tv_act_profile_user_name).text.toString())
        // Besides the toast and the empty name, the refused load leaves no visit from me to him on
        // the server.
        assertFalse((me.id to other.id) in Members.server.visits)
    }

    /** The header's "more" sheet, opened: its rows' words, and a tap on row [tap] (none by default: the sheet is closed). */
    private fun more(profile: UserProfileActivity, tap: Int = -1): List<String> {
        // Each call opens a new sheet, so every call ends by dismissing it or acting on a row, and
        // no sheet is left open for the next call.
        StandIn.tap(profile.findViewById(R.id.iv_more))
        val sheet = ShadowDialog.getLatestDialog() as MoreDialog
        val rows = sheet.findViewById<RecyclerView>(com.ralrofen.common.R.id.recycler)!!
        val adapter = rows.adapter as BaseQuickAdapter<*, *>
        // Calls the adapter's item listener directly rather than tapping a row view; a negative
        // tap, the default, only dismisses.
        if (tap < 0) sheet.dismiss() else adapter.getOnItemClickListener()!!.onItemClick(adapter, rows, tap)
        // The words come from the same sheet's adapter data, so the caller sees the rows as they
        // were when the sheet opened.
        return adapter.data.map { (it as MoreDialog.Item).text }
    }

    /**
     * In the more sheet, row 0 reports and row 1 blocks or unblocks.
     */
    @Test
    fun reportingAndBlockingFromTheProfilesMore() {
        StandIn.launch()
        val me = Members.add("nina", gender = 2, seeking = 1)
        val other = Members.add("carl")
        val profile = Members.profileOfFan(me, other)
        StandIn.until { profile.findViewById<TextView>(R.id.tv_act_profile_user_name).text.isNotEmpty() }
        more(profile, 0)
        assertEquals(other.id, StandIn.started(ReportActivity::class.java).getStringExtra("user_id"))

        more(profile, 1)
        // The dialog's btn_no is the button labelled Block, and it confirms the block.
        val block = (ShadowDialog.getLatestDialog() as BlockUserDialog).findViewById<TextView>(com.ralrofen.common.R.id.btn_no)
        assertEquals("Block", block.text.toString())
        StandIn.tap(block)
        StandIn.until { (me.id to other.id) in Members.server.blocks }
        assertTrue((me.id to other.id) in Members.server.blocks)

        // Once blocked, the sheet offers Unblock in the place of Block.
        StandIn.until { more(profile)[1] == "Unblock" }
        // The second tap on row 1 unblocks; the test then only waits for the pair to leave the
        // server's blocks.
        more(profile, 1)
        StandIn.until { (me.id to other.id) !in Members.server.blocks }
        assertFalse((me.id to other.id) in Members.server.blocks)
    }

    /** The profile's row of section [type], once the member's profile is loaded: scrolled to and laid out. */
    private fun section(profile: UserProfileActivity, type: String): View {
        // A RecyclerView only creates holders for rows near the viewport, so the row is first
        // waited for in the data, then scrolled to, and only then read.
        val list = profile.findViewById<RecyclerView>(R.id.rvProfile)
        val adapter = list.adapter as UserProfileBaseAdapter
        // Both the loaded user and the section key must be present; until then indexOf would
        // return -1.
        StandIn.until { adapter.userEntity != null && type in adapter.data }
        list.scrollToPosition(adapter.data.indexOf(type))
        StandIn.until { list.findViewHolderForAdapterPosition(adapter.data.indexOf(type)) != null }
        return list.findViewHolderForAdapterPosition(adapter.data.indexOf(type))!!.itemView
    }

    @Test
    fun theCommentsRowOpensTheCommentsAndAsksToUnblockABlockedMemberFirst() {
        StandIn.launch()
        val me = Members.add("olga", gender = 2, seeking = 1)
        val other = Members.add("dirk")
        // Another member comments on Dirk's profile.
        MessageBackend.signIn(MessageBackend.account("fay").second)
        // Fay's comment is added before Olga opens the profile, so the count reads 1 when the
        // profile loads.
        ApiService.api.addProfileComment(other.id.toInt(), "Nice smile").blockingFirst()
        val profile = Members.profileOfFan(me, other)
        assertEquals("1", section(profile, UserProfileBaseAdapter.TYPE_POST_COMMENT).findViewById<TextView>(R.id.tv_comment_count).text.toString())
        StandIn.tap(section(profile, UserProfileBaseAdapter.TYPE_POST_COMMENT).findViewById(R.id.llViewCommentProfile))
        val comments = StandIn.next(ProfileCommentActivity::class.java)
        assertTrue(comments.findViewById<TextView>(com.ralrofen.user.R.id.tv_title).text.endsWith("(1)"))

        // Once I blocked him, the row asks to unblock him first; CONTINUE unblocks.
        more(profile, 1)
        StandIn.tap((ShadowDialog.getLatestDialog() as BlockUserDialog).findViewById(com.ralrofen.common.R.id.btn_no))
        // Tapping the row before the block is taken would open the comments, not the unblock
        // prompt.
        StandIn.until { more(profile)[1] == "Unblock" } // the app has taken the block's answer
        StandIn.tap(section(profile, UserProfileBaseAdapter.TYPE_POST_COMMENT).findViewById(R.id.llViewCommentProfile))
        StandIn.tap((ShadowDialog.getLatestDialog() as CustomAlertDialog).findViewById(com.ralrofen.common.R.id.btn_right))
        StandIn.until { (me.id to other.id) !in Members.server.blocks }
        assertFalse((me.id to other.id) in Members.server.blocks)
    }

    /**
     * Two authors cover the two cases: Finn has only a moment, and Hal has only a fun event.
     */
    @Test
    fun theMomentsRowShowsForAMemberWithMomentsOrAFunEvent() {
        StandIn.launch()
        val me = Members.add("tess", gender = 2, seeking = 1)
        val other = Members.add("finn")
        val host = Members.add("hal")
        // He posts a moment; Hal only hosts a fun event.
        Members.signIn(other)
        ApiService.api.postTimeline("Sunny hike", "", "").blockingFirst()
        Members.signIn(host)
        // The event starts 86,400 seconds, one day, from now and is expected to end at 90,000
        // seconds, one hour later.
        ApiService.api.postCompanion(mapOf("title" to "Picnic", "describe" to "Bring a blanket.", "type" to "1",
            "departure_time" to "${backend.now() + 86_400}", "expected_time" to "${backend.now() + 90_000}")).blockingFirst()
        // Hal's profile is checked first and not tapped, so the only posts page opened is Finn's,
        // and StandIn.next then finds it.
        for (a in listOf(host, other)) {
            val row = section(Members.profileOfFan(me, a), UserProfileBaseAdapter.TYPE_PERSON_POSTS)
            StandIn.until { row.height > 0 }
            assertTrue(row.height > 0)
            if (a === other) StandIn.tap(row.findViewById(R.id.tv_label_posts))
        }
        // Finn's row opens his posts page: below its tab strip (its Companion tab badged "new"), the pager shows his moment.
        val page = StandIn.next(UserMomentActivity::class.java)
        // Returns null until the first row of the pager's list is shown with a height, so the wait
        // ends only on a laid-out moment.
        fun moment() = page.findViewById<ViewPager2>(com.ralrofen.moment.R.id.vp).findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)
            ?.getChildAt(0)?.takeIf { it.isShown && it.height > 0 }?.findViewById<TextView>(com.ralrofen.moment.R.id.tv_content)?.text?.toString()
        StandIn.until { moment() != null }
        // The moment's text is shown inside quotes.
        assertEquals("\"Sunny hike\"", moment())
    }

    @Test
    fun theFirstDateIdeaIsLikedFromTheProfile() {
        StandIn.launch()
        val me = Members.add("pia", gender = 2, seeking = 1)
        // A member of the data file, who wrote a first date idea.
        val author = Members.server.accounts.getValue("501")
        // The author's own idea id is read from the server; first throws if account 501 wrote
        // none.
        val idea = Members.server.center.dateIdeas.first { it["userId"] == author.id }["perfectDateId"] as Int
        StandIn.tap(section(Members.profileOfFan(me, author), "9").findViewById(R.id.iv_like))
        // The like is recorded as the pair of idea id and liker.
        StandIn.until { (idea to me.id) in Members.server.center.dateLikes }
        assertTrue((idea to me.id) in Members.server.center.dateLikes)
    }

    @Test
    fun thePhotoBrowsersRemindAsksForPhotos() {
        StandIn.launch()
        val me = Members.add("rita", gender = 2, seeking = 1)
        val other = Members.add("emil")
        // One photo gives the browser a single photo page, so page 1 is the one after it.
        UserBackend.photos(other, 1)
        // His photo, tapped, opens in the photo browser; its next page asks him to post photos.
        val grid = Members.album(Members.profileOfFan(me, other))
        StandIn.tap(grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.iv_profile_photo))
        val pager = StandIn.next(PhotoBrowserActivity::class.java).findViewById<ViewPager2>(com.ralrofen.common.R.id.viewPager)
        pager.setCurrentItem(1, false)
        // The request view appears only once page 1 is bound, so it is waited for before the tap.
        StandIn.until { pager.findViewById<TextView>(com.ralrofen.common.R.id.photo_request) != null }
        StandIn.tap(pager.findViewById(com.ralrofen.common.R.id.photo_request))
        StandIn.until { (me.id to other.id) in Members.server.photoRequests }
        assertTrue((me.id to other.id) in Members.server.photoRequests)
        // The profile's Remind tile now reads Reminded.
        grid.scrollToPosition(1)
        // Position 1 of the grid, after the one photo, holds the Remind tile.
        fun tile() = grid.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<TextView>(R.id.photo_request)?.text?.toString()
        StandIn.until { tile() == "Reminded" }
        assertEquals("Reminded", tile())
    }

    @Test
    fun likingWinkingAtAndWritingToTheMember() {
        StandIn.launch()
        val me = Members.add("olga", gender = 2, seeking = 1)
        val other = Members.add("dave")
        val profile = Members.profileOfFan(me, other)
        val like = profile.findViewById<View>(R.id.ivProfileLike)
        val wink = profile.findViewById<View>(R.id.ivProfileWink)
        StandIn.until { like.isShown }
        StandIn.tap(like)
        // The wait covers both the server's like and the button hiding itself afterwards.
        StandIn.until { (me.id to other.id) in Members.server.likes && !like.isShown }
        assertTrue((me.id to other.id) in Members.server.likes)
        assertFalse(like.isShown)

        // The wink sheet's basic winks (its third tab): the first one picked.
        StandIn.tap(wink)
        val sheet = ShadowDialog.getLatestDialog() as WinkDialog
        StandIn.tap(sheet.findViewById<FixedIndicatorView>(com.ralrofen.common.R.id.indicatorView).getItemView(2))
        sheet.findViewById<RecyclerView>(com.ralrofen.common.R.id.recycler_wink_dialog).tapRow(0)
        // The wink must reach the server and the wink button must hide before the sheet is
        // checked.
        StandIn.until { Members.server.winks.any { it["from"] == me.id && it["to"] == other.id } && !wink.isShown }
        assertFalse(sheet.isShowing)
        assertFalse(wink.isShown)

        // The message button is tapped only once the socket reports connected.
        StandIn.until { WsManager.getDefault()?.isWsConnected == true }
        StandIn.tap(profile.findViewById(R.id.ivProfileMessage))
        StandIn.until { profile.supportFragmentManager.all().any { it is IceBreakDialog } }
        // The sheet is a fragment dialog, so it is found through the fragment manager and must be
        // the only IceBreakDialog there.
        val write = profile.supportFragmentManager.all().filterIsInstance<IceBreakDialog>().single().requireView()
        write.findViewById<EditText>(R.id.dialog_lcebreaker_input_et).setText("Coffee on Sunday?")
        StandIn.tap(write.findViewById(R.id.dialog_lcebreaker_send_tv))
        // The room is looked up from the two member ids, and only messages sent by me are read
        // from it.
        val room = Members.server.roomId(me.id, other.id)
        fun said() = Members.server.messages[room].orEmpty().filter { it["from_uid"] == me.id }.map { it["message"] }
        StandIn.until { "Coffee on Sunday?" in said() }
        assertEquals(listOf("Wink", "Coffee on Sunday?"), said()) // the wink's card, then the message
        // Closes the connection this test waited for before it ends.
        WsManager.getDefault()?.stopConnect()
    }
}
