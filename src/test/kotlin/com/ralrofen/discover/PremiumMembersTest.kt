package com.ralrofen.discover

import android.view.ViewGroup
import com.ralrofen.discover.fragment.BrowseFragment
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

        // The Discover tab's browse page; its indicator's third title (search, verified, premium) shows the premium list.
        val browse = StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_spark).childFragmentManager.fragments.filterIsInstance<BrowseFragment>().first()
        StandIn.tap(browse.requireView().findViewById<ViewGroup>(R.id.tl_top).getChildAt(2))
        fun page() = browse.childFragmentManager.fragments.filterIsInstance<PremiumMemberFragment>().firstOrNull { it.view != null }
        StandIn.until { page()?.let { p -> Members.rows(p).data.any { it.userId == gold.id } } == true }
        val page = page()!!

        val shown = Members.rows(page).data.map { it.userId }
        assertTrue(gold.id in shown)
        assertFalse(plain.id in shown)
    }
}
