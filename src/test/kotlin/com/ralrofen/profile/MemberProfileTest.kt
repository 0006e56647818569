package com.ralrofen.profile

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.router.goProfile
import com.ralrofen.discover.MemberTest
import com.ralrofen.discover.Members
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.setting.activity.ReportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Job 23: another member's profile, its report, block and unblock actions, and the server's refusal when that member blocked me. */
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
}
