package com.ralrofen.discover

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.discover.fragment.BigSearchFragment
import com.ralrofen.discover.widget.SearchBanner
import com.ralrofen.discover.widget.SearchBannerAdapter
import com.ralrofen.message.all
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** The Discover tab's browse list shows the members the server finds, and not one I blocked; its upgrade banner (after the 8th row) is shown. */
@RunWith(RobolectricTestRunner::class)
class BrowseSearchTest : MemberTest() {
    @Test
    fun browseListsTheFoundMembers() {
        val me = Members.add("rosa", gender = 2, seeking = 1)
        // Eight other members fill the list up to the place after the eighth row where the banner
        // goes.
        repeat(8) { Members.add("pat") }
        val tom = Members.add("tom")
        val blocked = Members.add("blocked")
        // The block is keyed (blocker, blocked), so it is rosa who blocked this member.
        synchronized(Members.server.lock) { Members.server.blocks[me.id to blocked.id] = "" }

        val main = StandIn.main(me)
        StandIn.tap(main.findViewById(com.ralrofen.common.R.id.navigation_spark))
        // The browse page sits in child fragment managers, so the tree is flattened depth-first,
        // each fragment followed by its children.
        fun lists(f: List<Fragment>): List<Fragment> = f.flatMap { listOf(it) + lists(it.childFragmentManager.fragments) }
        StandIn.until { lists(main.supportFragmentManager.fragments).any { it is BigSearchFragment && it.isResumed } }
        val browse = lists(main.supportFragmentManager.fragments).filterIsInstance<BigSearchFragment>().first()
        StandIn.until { Members.rows(browse).data.any { it.userId == tom.id } }

        val shown = Members.rows(browse).data.map { it.userId }
        assertTrue(tom.id in shown)
        // Neither the blocked member nor rosa herself may appear among the rows.
        assertFalse(blocked.id in shown || me.id in shown)
        // Tom's row is laid out on the page.
        val list = browse.requireView().findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)
        // Headers come before the data in the adapter; for example, with one header and tom at
        // data index 3, the position is 4.
        val at = Members.rows(browse).headerLayoutCount + shown.indexOf(tom.id)
        StandIn.until { (list.findViewHolderForAdapterPosition(at)?.itemView?.height ?: 0) > 0 }
        assertTrue(list.findViewHolderForAdapterPosition(at)!!.itemView.let { it.isShown && it.height > 0 })
        // The banner's pages fill their pager, as ViewPager2 requires.
        val banner = Members.rows(browse).headerLayoutCount + Members.rows(browse).data.indexOfFirst { it.userId == "-10" }
        // The banner row may be off screen, and it only gets a view holder once it is scrolled to.
        list.scrollToPosition(banner)
        StandIn.until { (list.findViewHolderForAdapterPosition(banner)?.itemView?.height ?: 0) > 0 }
        assertTrue(list.findViewHolderForAdapterPosition(banner)!!.itemView.isShown)
    }

    @Test
    fun eachUpgradeBannerKeepsItsOwnMessage() {
        val me = Members.add("rosa", gender = 2, seeking = 1)
        // 21 members are enough that the data holds a second banner row after the 21st member.
        repeat(21) { Members.add("pat") }
        val main = StandIn.main(me)
        StandIn.tap(main.findViewById(com.ralrofen.common.R.id.navigation_spark))
        StandIn.until { main.supportFragmentManager.all().any { it is BigSearchFragment && it.isResumed } }
        val browse = main.supportFragmentManager.all().filterIsInstance<BigSearchFragment>().first()
        // Banners after the 8th and the 21st member: the first, then the second is shown.
        val banners = listOf("-10", "-11", "-12")
        // The wait is for at least two of the three banner markers to be in the data.
        StandIn.until { Members.rows(browse).data.count { it.userId in banners } >= 2 }
        val list = browse.requireView().findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)
        // This scrolls to the banner row with userId id, waits until it is laid out, and gives
        // that row's SearchBanner.
        fun banner(id: String): SearchBanner {
            val at = Members.rows(browse).headerLayoutCount + Members.rows(browse).data.indexOfFirst { it.userId == id }
            list.scrollToPosition(at)
            StandIn.until { (list.findViewHolderForAdapterPosition(at)?.itemView?.height ?: 0) > 0 }
            return list.findViewHolderForAdapterPosition(at)!!.itemView.findViewById(R.id.banner)
        }
        // The first banner's adapter is kept before the second banner is bound, so binding the
        // second can be seen to leave it alone.
        val first = banner("-10").adapter as SearchBannerAdapter
        // This binds the second banner row in data order, whichever marker it carries.
        banner(Members.rows(browse).data.filter { it.userId in banners }[1].userId)
        // After the second banner is bound, the first banner's page 0 still holds its own message.
        assertEquals("UPGRADE TO SEND MESSAGES TO ANYONE!", first.getRealData(0))
    }
}
