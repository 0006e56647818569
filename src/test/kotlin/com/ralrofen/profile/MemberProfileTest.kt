package com.ralrofen.profile

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.router.goProfile
import com.ralrofen.discover.Members
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.setting.activity.ReportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Job 23: another member's profile, its report and block actions, and the server's refusal when that member blocked me. */
@RunWith(RobolectricTestRunner::class)
class MemberProfileTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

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

    /** Row [index] of the header's "more" sheet, tapped. */
    private fun more(profile: UserProfileActivity, index: Int) {
        StandIn.tap(profile.findViewById(R.id.iv_more))
        val sheet = ShadowDialog.getLatestDialog() as MoreDialog
        val rows = sheet.findViewById<RecyclerView>(com.ralrofen.common.R.id.recycler)!!
        (rows.adapter as BaseQuickAdapter<*, *>).let { it.getOnItemClickListener()!!.onItemClick(it, rows, index) }
    }

    @Test
    fun reportingAndBlockingFromTheProfilesMore() {
        StandIn.launch()
        val me = Members.add("nina", gender = 2, seeking = 1)
        val other = Members.add("carl")
        Members.signIn(me)

        goProfile(other.id, from = "Browse")
        val profile = StandIn.next(UserProfileActivity::class.java)
        StandIn.until { profile.findViewById<TextView>(R.id.tv_act_profile_user_name).text.isNotEmpty() }
        more(profile, 0)
        assertEquals(other.id, StandIn.started(ReportActivity::class.java).getStringExtra("user_id"))

        more(profile, 1)
        StandIn.tap((ShadowDialog.getLatestDialog() as BlockUserDialog).findViewById(com.ralrofen.common.R.id.btn_no))
        StandIn.until { (me.id to other.id) in Members.server.blocks }
        assertTrue((me.id to other.id) in Members.server.blocks)
    }
}
