package com.ralrofen.user

import android.view.View
import android.widget.TextView
import com.ralrofen.common.dialog.CustomAlertDialog2
import com.ralrofen.moment.ui.moments.UserMomentActivity
import com.ralrofen.user.activity.AuthorityForNotGoldActivity
import com.ralrofen.user.fragment.TabMeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** The Me tab shows the member the server holds, the profile's completion and the coins row, and leads to the membership benefits and my posts. */
@RunWith(RobolectricTestRunner::class)
class TabMeTest {
    @Test
    fun showsTheMemberAndOpensTheBenefits() {
        val nora = StandIn.account("nora${StandIn.server.nextId()}@example.org")
        synchronized(StandIn.server.lock) { nora.profile["birthday"] = "${java.time.Year.now().value - 31}-01-01" }
        val main = StandIn.main(nora)
        StandIn.tap(main.findViewById(com.ralrofen.common.R.id.navigation_profile))
        val me = main.supportFragmentManager.fragments.filterIsInstance<TabMeFragment>().single().requireView()
        val name = me.findViewById<TextView>(R.id.tvUsername)
        val score = me.findViewById<TextView>(R.id.tv_profile_percentage)
        // Two of the six basic fields filled (name, birthday): 8 of 100.
        StandIn.until { name.text.startsWith("NORA") && name.height > 0 && score.isShown && score.text.endsWith("8") }
        assertEquals(true, name.text.endsWith(", 31"))
        assertEquals(true, score.text.endsWith(" 8"))
        val rows = listOf(R.id.editProfileLayer, R.id.lnlMyPremium, R.id.lnlCoins, R.id.lnlVerification).map { me.findViewById<View>(it) }
        assertTrue(rows.all { it.isShown && it.height > 0 })
        // One after another down the page, not drawn over each other.
        val tops = rows.map { IntArray(2).apply(it::getLocationOnScreen)[1] }
        assertEquals(tops.sorted().distinct(), tops)
        StandIn.tap(me.findViewById(R.id.lnlMyPremium))
        StandIn.started(AuthorityForNotGoldActivity::class.java)
        StandIn.tap(me.findViewById(R.id.lnlBlogAndMoment))
        assertTrue(!StandIn.next(UserMomentActivity::class.java).isFinishing)
    }

    /** A member with no photo is asked on the Me tab for a main photo. */
    @Test
    fun asksAMemberWithNoPhotoForAMainPhoto() {
        UserBackend.signIn("noah")
        StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_profile)
        fun title() = (ShadowDialog.getLatestDialog() as? CustomAlertDialog2)?.takeIf { it.isShowing }?.getTitle()
        StandIn.until { title() != null }
        assertEquals("Main photo required", title())
    }
}
