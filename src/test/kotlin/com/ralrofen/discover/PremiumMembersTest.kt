package com.ralrofen.discover

import com.ralrofen.discover.fragment.PremiumMemberFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 15: the premium members tab lists members with a membership only. */
@RunWith(RobolectricTestRunner::class)
class PremiumMembersTest : MemberTest() {
    @Test
    fun listsOnlyPremiumMembers() {
        StandIn.launch()
        val me = Members.add("pia", gender = 2, seeking = 1)
        val gold = Members.add("gold")
        val plain = Members.add("plain")
        synchronized(Members.server.lock) { gold.profile["member"] = 1 }
        Members.signIn(me)

        val page = Members.host(PremiumMemberFragment())
        StandIn.until { Members.rows(page).data.any { it.userId == gold.id } }

        val shown = Members.rows(page).data.map { it.userId }
        assertTrue(gold.id in shown)
        assertFalse(plain.id in shown)
    }
}
