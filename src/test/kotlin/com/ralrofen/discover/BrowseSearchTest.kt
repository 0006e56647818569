package com.ralrofen.discover

import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.discover.fragment.BigSearchFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 13: the Discover tab's browse list shows the members the server finds, and not one I blocked. */
@RunWith(RobolectricTestRunner::class)
class BrowseSearchTest : MemberTest() {
    @Test
    fun browseListsTheFoundMembers() {
        StandIn.launch()
        val me = Members.add("rosa", gender = 2, seeking = 1)
        val tom = Members.add("tom")
        val blocked = Members.add("blocked")
        synchronized(Members.server.lock) { Members.server.blocks[me.id to blocked.id] = "" }
        Members.signIn(me)

        val tab = Members.host(ARouter.getInstance().build("/discover/tabDiscover").navigation() as Fragment)
        fun lists(f: Fragment): List<Fragment> = f.childFragmentManager.fragments.flatMap { listOf(it) + lists(it) }
        StandIn.until { lists(tab).any { it is BigSearchFragment && it.isResumed } }
        val browse = lists(tab).filterIsInstance<BigSearchFragment>().first()
        StandIn.until { Members.rows(browse).data.any { it.userId == tom.id } }

        val shown = Members.rows(browse).data.map { it.userId }
        assertTrue(tom.id in shown)
        assertFalse(blocked.id in shown || me.id in shown)
    }
}
