package com.ralrofen.profile

import android.widget.TextView
import com.ralrofen.common.router.goProfile
import com.ralrofen.discover.Members
import com.ralrofen.profile.activity.UserProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 23: another member's profile, and the server's refusal when that member blocked me. */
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
}
