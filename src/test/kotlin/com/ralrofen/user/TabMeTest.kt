package com.ralrofen.user

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralrofen.discover.Members
import com.ralrofen.user.activity.AuthorityForNotGoldActivity
import com.ralrofen.user.fragment.TabMeFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 74: the Me tab shows the member the server holds, the profile's completion, and leads to the membership benefits (job 94). */
@RunWith(RobolectricTestRunner::class)
class TabMeTest {
    @Test
    fun showsTheMemberAndOpensTheBenefits() {
        val me = StandIn.start().let { StandIn.account("nora${it.nextId()}@example.org") }
        synchronized(StandIn.server.lock) { me.profile["birthday"] = "${java.time.Year.now().value - 31}-01-01" }
        Members.types()
        val main = StandIn.main(me)
        fun all(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { all(it) }
        StandIn.until { main.supportFragmentManager.fragments.flatMap { all(it) }.any { it is TabMeFragment && it.view != null } }
        val tab = main.supportFragmentManager.fragments.flatMap { all(it) }.first { it is TabMeFragment }.requireView()
        val name = tab.findViewById<TextView>(R.id.tvUsername)
        val score = tab.findViewById<TextView>(R.id.tv_profile_percentage)
        // Two of the six basic fields filled (name, birthday): 8 of 100.
        StandIn.until { name.text.startsWith("NORA") && score.isShown && score.text.endsWith("8") }
        assertEquals(true, name.text.endsWith(", 31"))
        assertEquals(true, score.text.endsWith(" 8"))
        StandIn.tap(tab.findViewById(R.id.lnlMyPremium))
        StandIn.started(AuthorityForNotGoldActivity::class.java)
    }
}
