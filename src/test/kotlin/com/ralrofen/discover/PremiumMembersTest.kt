/*
 * These tests drive the premium list on the Discover tab. Each test signs a member in, takes the
 * BrowseFragment from the spark tab's child fragments, and taps the third title of its tl_top
 * indicator. That brings up a PremiumMemberFragment, read once it has a view. The tests check
 * three things: that members whose profile has member set to 1 are listed and others are not; that
 * the filter screen's Update stays enabled after a sort change; and that a second member on the
 * same device gets his own seeking applied.
 */
package com.ralrofen.discover

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.discover.activity.PremiumMemberFilterActivity
import backend.Account
import com.ralrofen.discover.fragment.BrowseFragment
import com.ralrofen.discover.fragment.PremiumMemberFragment
import com.ralrofen.setting.SettingBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn
import start.tapRow

/** The premium members tab lists members with a membership only. */
@RunWith(RobolectricTestRunner::class)
class PremiumMembersTest : MemberTest() {
    @Test
    fun listsOnlyPremiumMembers() {
        StandIn.launch()
        val me = Members.add("pia", gender = 2, seeking = 1)
        val gold = Members.add("gold")
        val plain = Members.add("plain")
        // The profile flag member = 1 is what marks gold as having a membership; plain keeps no
        // flag.
        synchronized(Members.server.lock) { gold.profile["member"] = 1 }
        Members.signIn(me)

        // The Discover tab's browse page; its indicator's third title (search, verified, premium) shows the premium list.
        val browse = StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_spark).childFragmentManager.fragments.filterIsInstance<BrowseFragment>().first()
        // Child index 2 is the third title, the premium one.
        StandIn.tap(browse.requireView().findViewById<ViewGroup>(R.id.tl_top).getChildAt(2))
        // The page counts once its view exists; before that, Members.rows would have no view to
        // read.
        fun page() = browse.childFragmentManager.fragments.filterIsInstance<PremiumMemberFragment>().firstOrNull { it.view != null }
        StandIn.until { page()?.let { p -> Members.rows(p).data.any { it.userId == gold.id } } == true }
        val page = page()!!

        val shown = Members.rows(page).data.map { it.userId }
        assertTrue(gold.id in shown)
        // The plain member's absence shows that the list is filtered, and not merely that it
        // contains gold.
        assertFalse(plain.id in shown)
    }

    /** The premium filter: a new sort stays savable after the same genders are picked again for seeking. */
    @Test
    fun aSortChangeStaysSavableAfterPickingTheSameSeeking() {
        StandIn.launch()
        Members.signIn(Members.add("pam", gender = 2, seeking = 1))
        val browse = StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_spark).childFragmentManager.fragments.filterIsInstance<BrowseFragment>().first()
        StandIn.tap(browse.requireView().findViewById<ViewGroup>(R.id.tl_top).getChildAt(2))
        StandIn.until { browse.childFragmentManager.fragments.any { it is PremiumMemberFragment && it.view != null } }
        // The filter button on the premium page opens PremiumMemberFilterActivity.
        StandIn.tap(browse.childFragmentManager.fragments.first { it is PremiumMemberFragment && it.view != null }.requireView().findViewById(R.id.vFilter))
        val screen = StandIn.next(PremiumMemberFilterActivity::class.java)

        val sorts = screen.findViewById<RecyclerView>(R.id.sortByRecycler)
        // More than one sort row must be bound, so that one of them is not selected.
        StandIn.until { sorts.childCount > 1 }
        // Tapping the first unselected sort changes the sort, which should make the screen
        // savable.
        sorts.tapRow((0 until sorts.childCount).first { !sorts.getChildAt(it).findViewById<ImageView>(com.ralrofen.common.R.id.checkbox).isSelected })
        StandIn.tap(screen.findViewById(R.id.fs_seeking))
        // Done is tapped without changing any pick, so the same genders are chosen again for
        // seeking.
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.tvDone))
        // The Update label is found by its text among the toolbar's views.
        val update = ArrayList<View>().also { screen.toolbar.findViewsWithText(it, screen.getString(com.ralrofen.libs.R.string.label_update), View.FIND_VIEWS_WITH_TEXT) }
        // single() also requires exactly one such view; the sort change must leave it enabled.
        assertTrue(update.single().isEnabled)
    }

    /** A member who signs in after another signs out on the same device is shown the members he seeks, not those the other sought. */
    @Test
    fun theNextMemberSeesWhomHeSeeks() {
        StandIn.launch()
        // Ann is a woman seeking men; bob is a man seeking women.
        val (ann, bob) = Members.add("ann", gender = 2, seeking = 1) to Members.add("bob", gender = 1, seeking = 2)
        // Both gold members keep the default seeking from Members.add; only their genders differ.
        val (man, woman) = Members.add("goldman", gender = 1) to Members.add("goldwoman", gender = 2)
        synchronized(Members.server.lock) { man.profile["member"] = 1; woman.profile["member"] = 1 }
        // The premium page of [me], signed in on [splash], once it lists either gold member.
        fun shown(me: Account, splash: Activity = StandIn.launch()): List<String> {
            StandIn.signIn(me, splash)
            val browse = StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_spark).childFragmentManager.fragments.filterIsInstance<BrowseFragment>().first()
            StandIn.tap(browse.requireView().findViewById<ViewGroup>(R.id.tl_top).getChildAt(2))
            fun page() = browse.childFragmentManager.fragments.filterIsInstance<PremiumMemberFragment>().firstOrNull { it.view != null }
            // The wait ends once either gold member is listed, so the check below can catch the
            // wrong one.
            StandIn.until { page()?.let { p -> Members.rows(p).data.any { it.userId == man.id || it.userId == woman.id } } == true }
            return Members.rows(page()!!).data.map { it.userId }
        }
        // Ann, who seeks men, sees goldman and not goldwoman.
        assertEquals(listOf(true, false), shown(ann).let { listOf(man.id in it, woman.id in it) })
        // signOut() runs before shown's body and its result serves as the splash, so bob signs in
        // only after ann has signed out.
        assertEquals(listOf(false, true), shown(bob, SettingBackend.signOut()).let { listOf(man.id in it, woman.id in it) })
    }
}
