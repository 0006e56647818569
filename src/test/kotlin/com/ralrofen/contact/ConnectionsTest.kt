package com.ralrofen.contact

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import backend.now
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.contact.ui.like.MatchesFragment
import com.ralrofen.discover.MemberTest
import com.ralrofen.discover.Members
import com.ralrofen.message.all
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 20: my matches are listed, and unmatching one drops the row and the match on the server. */
@RunWith(RobolectricTestRunner::class)
class ConnectionsTest : MemberTest() {
    @Test
    fun unmatchingRemovesTheMatch() {
        val me = Members.add("ivy", gender = 2, seeking = 1)
        val match = Members.add("otto")
        synchronized(Members.server.lock) { Members.server.likes[me.id to match.id] = now(); Members.server.likes[match.id to me.id] = now() }

        val main = StandIn.main(me)
        StandIn.tap(main.findViewById(com.ralrofen.common.R.id.navigation_contacts))
        val tabs = main.findViewById<CustomMasonRecyclerIndicatorView>(R.id.ivTop)
        StandIn.until { tabs.height > 0 && tabs.getItemView(3) != null }
        StandIn.tap(tabs.getItemView(3)!!)
        StandIn.until { main.supportFragmentManager.all().any { it is MatchesFragment && it.isResumed } }
        val page = main.supportFragmentManager.all().filterIsInstance<MatchesFragment>().first()
        val list = page.requireView().findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)
        fun unmatch() = list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.unMatchTv)
        StandIn.until { Members.rows(page).data.isNotEmpty() && (unmatch()?.height ?: 0) > 0 }
        assertEquals(listOf(match.id), Members.rows(page).data.map { it.userId })
        assertTrue(unmatch()!!.isShown)
        StandIn.tap(unmatch()!!)
        StandIn.until { Members.rows(page).data.none { it.userId == match.id } }

        assertTrue(Members.rows(page).data.none { it.userId == match.id })
        assertTrue(!Members.server.isMatched(me.id, match.id))
    }
}
