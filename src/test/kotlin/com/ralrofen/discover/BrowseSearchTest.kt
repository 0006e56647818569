package com.ralrofen.discover

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.discover.fragment.BigSearchFragment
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
        repeat(8) { Members.add("pat") }
        val tom = Members.add("tom")
        val blocked = Members.add("blocked")
        synchronized(Members.server.lock) { Members.server.blocks[me.id to blocked.id] = "" }

        val main = StandIn.main(me)
        StandIn.tap(main.findViewById(com.ralrofen.common.R.id.navigation_spark))
        fun lists(f: List<Fragment>): List<Fragment> = f.flatMap { listOf(it) + lists(it.childFragmentManager.fragments) }
        StandIn.until { lists(main.supportFragmentManager.fragments).any { it is BigSearchFragment && it.isResumed } }
        val browse = lists(main.supportFragmentManager.fragments).filterIsInstance<BigSearchFragment>().first()
        StandIn.until { Members.rows(browse).data.any { it.userId == tom.id } }

        val shown = Members.rows(browse).data.map { it.userId }
        assertTrue(tom.id in shown)
        assertFalse(blocked.id in shown || me.id in shown)
        // Tom's row is laid out on the page.
        val list = browse.requireView().findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)
        val at = Members.rows(browse).headerLayoutCount + shown.indexOf(tom.id)
        StandIn.until { (list.findViewHolderForAdapterPosition(at)?.itemView?.height ?: 0) > 0 }
        assertTrue(list.findViewHolderForAdapterPosition(at)!!.itemView.let { it.isShown && it.height > 0 })
        // The banner's pages fill their pager, as ViewPager2 requires.
        val banner = Members.rows(browse).headerLayoutCount + Members.rows(browse).data.indexOfFirst { it.userId == "-10" }
        list.scrollToPosition(banner)
        StandIn.until { (list.findViewHolderForAdapterPosition(banner)?.itemView?.height ?: 0) > 0 }
        assertTrue(list.findViewHolderForAdapterPosition(banner)!!.itemView.isShown)
    }
}
