package com.ralrofen.user

import android.widget.TextView
import com.ralrofen.user.activity.AuthorityForNotGoldActivity
import com.ralrofen.user.fragment.TabMeFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 74: the Me tab shows the member the server holds and leads to the membership benefits (job 94). */
@RunWith(RobolectricTestRunner::class)
class TabMeTest {
    @Test
    fun showsTheMemberAndOpensTheBenefits() {
        StandIn.start()
        UserBackend.signIn("nora", "birthday" to "${java.time.Year.now().value - 31}-01-01")
        val me = UserBackend.host(TabMeFragment())
        val name = me.requireView().findViewById<TextView>(R.id.tvUsername)
        StandIn.until { name.text.startsWith("NORA") }
        assertEquals(true, name.text.endsWith(", 31"))
        StandIn.tap(me.requireView().findViewById(R.id.lnlMyPremium))
        StandIn.started(AuthorityForNotGoldActivity::class.java)
    }
}
