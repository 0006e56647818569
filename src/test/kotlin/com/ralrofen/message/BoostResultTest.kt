/*
 * Checks that the boost strip on the Messages tab lists the boosted members of the gender the
 * viewer seeks. Four women who seek men and one man who seeks women each get one boost, stamped
 * with backend.now(). The viewer is a man who seeks women, so only the women should appear. The
 * see-all page must then list the same ids, in the same order, as the strip.
 */
package com.ralrofen.message

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.discover.MemberTest
import com.ralrofen.discover.Members
import com.ralrofen.message.activity.BoostResultActivity
import com.ralrofen.message.fragment.ConversationAndUnreadMessageFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/**
 * The Messages tab's strip of the members a boost reaches (boosting members of the gender the spark
 * filter seeks), and its see-all page.
 */
@RunWith(RobolectricTestRunner::class)
class BoostResultTest : MemberTest() {
    /**
     * Both lists are read through their BaseQuickAdapter data, which is cast unchecked to
     * ListUserEntity.
     */
    @Suppress("UNCHECKED_CAST")
    private fun RecyclerView.ids() = (adapter as BaseQuickAdapter<ListUserEntity, *>).data.map { it.userId }

    @Test
    fun boostedMembersOfTheSoughtGenderAreListed() {
        StandIn.launch()
        val server = MessageBackend.server
        val women = (1..4).map { Members.add("lena$it", gender = 2, seeking = 1) }
        val man = Members.add("omar", gender = 1, seeking = 2)
        // The boosts are written while holding the server lock.
        synchronized(server.lock) { (women + man).forEach { server.boosts[it.id] = mutableListOf(backend.now()) } }

        val main = StandIn.main(Members.add("paul", gender = 1, seeking = 2))
        val tab = StandIn.tab(main, com.ralrofen.main.R.id.navigation_message)
        StandIn.until { tab.childFragmentManager.all().any { it is ConversationAndUnreadMessageFragment && it.view != null } }
        val page = tab.childFragmentManager.all().first { it is ConversationAndUnreadMessageFragment }.requireView()
        val strip = page.findViewById<RecyclerView>(R.id.rv_boost_list)
        StandIn.until { strip.ids().isNotEmpty() }
        // Only this test's members are compared, since the strip may also hold others; among them,
        // only the four women may appear.
        assertEquals(women.map { it.id }.toSet(), strip.ids().filter { it in (women + man).map { m -> m.id } }.toSet())

        StandIn.tap(page.findViewById(R.id.tvBoostSeeAll))
        val all = StandIn.next(BoostResultActivity::class.java)
        val list = all.findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)
        StandIn.until { list.ids().isNotEmpty() }
        // The see-all list must match the strip exactly, order included.
        assertEquals(strip.ids(), list.ids())
    }
}
