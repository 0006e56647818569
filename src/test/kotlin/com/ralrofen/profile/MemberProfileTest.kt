package com.ralrofen.profile

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.dialog.WinkDialog
import com.ralrofen.common.router.goProfile
import com.ralrofen.discover.MemberTest
import com.ralrofen.discover.Members
import com.ralrofen.message.all
import com.shizhefei.view.indicator.FixedIndicatorView
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.profile.dialog.IceBreakDialog
import com.ralrofen.setting.activity.ReportActivity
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

/** Job 23: another member's profile, its report, block and unblock actions, the server's refusal when that member blocked me, and its like, wink and message. */
@RunWith(RobolectricTestRunner::class)
class MemberProfileTest : MemberTest() {
    @Test
    fun aMemberWhoBlockedMeShowsTheServersMessage() {
        StandIn.launch()
        val me = Members.add("mara", gender = 2, seeking = 1)
        val other = Members.add("bert")
        synchronized(Members.server.lock) { Members.server.blocks[other.id to me.id] = "" }
        Members.signIn(me)

        goProfile(other.id, from = "Browse")
        val profile = StandIn.next(UserProfileActivity::class.java)
        StandIn.until { StandIn.toast() != null }

        assertEquals("The user has blocked you.", StandIn.toast())
        assertEquals("", profile.findViewById<TextView>(R.id.tv_act_profile_user_name).text.toString())
        assertFalse((me.id to other.id) in Members.server.visits)
    }

    /** The header's "more" sheet, opened: its rows' words, and a tap on row [tap] (none by default: the sheet is closed). */
    private fun more(profile: UserProfileActivity, tap: Int = -1): List<String> {
        StandIn.tap(profile.findViewById(R.id.iv_more))
        val sheet = ShadowDialog.getLatestDialog() as MoreDialog
        val rows = sheet.findViewById<RecyclerView>(com.ralrofen.common.R.id.recycler)!!
        val adapter = rows.adapter as BaseQuickAdapter<*, *>
        if (tap < 0) sheet.dismiss() else adapter.getOnItemClickListener()!!.onItemClick(adapter, rows, tap)
        return adapter.data.map { (it as MoreDialog.Item).text }
    }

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
        val block = (ShadowDialog.getLatestDialog() as BlockUserDialog).findViewById<TextView>(com.ralrofen.common.R.id.btn_no)
        assertEquals("Block", block.text.toString())
        StandIn.tap(block)
        StandIn.until { (me.id to other.id) in Members.server.blocks }
        assertTrue((me.id to other.id) in Members.server.blocks)

        // Once blocked, the sheet offers Unblock in the place of Block.
        StandIn.until { more(profile)[1] == "Unblock" }
        more(profile, 1)
        StandIn.until { (me.id to other.id) !in Members.server.blocks }
        assertFalse((me.id to other.id) in Members.server.blocks)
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
        StandIn.until { (me.id to other.id) in Members.server.likes && !like.isShown }
        assertTrue((me.id to other.id) in Members.server.likes)
        assertFalse(like.isShown)

        // The wink sheet's basic winks (its third tab): the first one picked.
        StandIn.tap(wink)
        val sheet = ShadowDialog.getLatestDialog() as WinkDialog
        StandIn.tap(sheet.findViewById<FixedIndicatorView>(com.ralrofen.common.R.id.indicatorView).getItemView(2))
        sheet.findViewById<RecyclerView>(com.ralrofen.common.R.id.recycler_wink_dialog).tapRow(0)
        StandIn.until { Members.server.winks.any { it["from"] == me.id && it["to"] == other.id } && !wink.isShown }
        assertFalse(sheet.isShowing)
        assertFalse(wink.isShown)

        StandIn.until { WsManager.getDefault()?.isWsConnected == true }
        StandIn.tap(profile.findViewById(R.id.ivProfileMessage))
        StandIn.until { profile.supportFragmentManager.all().any { it is IceBreakDialog } }
        val write = profile.supportFragmentManager.all().filterIsInstance<IceBreakDialog>().single().requireView()
        write.findViewById<EditText>(R.id.dialog_lcebreaker_input_et).setText("Coffee on Sunday?")
        StandIn.tap(write.findViewById(R.id.dialog_lcebreaker_send_tv))
        val room = Members.server.roomId(me.id, other.id)
        fun said() = Members.server.messages[room].orEmpty().filter { it["from_uid"] == me.id }.map { it["message"] }
        StandIn.until { "Coffee on Sunday?" in said() }
        assertEquals(listOf("Wink", "Coffee on Sunday?"), said()) // the wink's card, then the message
        WsManager.getDefault()?.stopConnect()
    }
}
