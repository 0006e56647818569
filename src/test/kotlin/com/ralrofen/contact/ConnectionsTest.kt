package com.ralrofen.contact

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import backend.now
import com.ralrofen.contact.ui.like.MatchesFragment
import com.ralrofen.discover.MemberTest
import com.ralrofen.discover.Members
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.StandIn

/** Job 20: my matches are listed, and unmatching one drops the row and the match on the server. */
@RunWith(RobolectricTestRunner::class)
class ConnectionsTest : MemberTest() {
    @Test
    fun unmatchingRemovesTheMatch() {
        StandIn.launch()
        val me = Members.add("ivy", gender = 2, seeking = 1)
        val match = Members.add("otto")
        synchronized(Members.server.lock) { Members.server.likes[me.id to match.id] = now(); Members.server.likes[match.id to me.id] = now() }
        Members.signIn(me)

        val page = Members.host(MatchesFragment())
        StandIn.until { Members.rows(page).data.isNotEmpty() }
        assertEquals(listOf(match.id), Members.rows(page).data.map { it.userId })
        shadowOf(Looper.getMainLooper()).idle()
        val row = page.requireView().findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list).findViewHolderForAdapterPosition(0)!!.itemView
        StandIn.tap(row.findViewById(R.id.unMatchTv))
        StandIn.until { Members.rows(page).data.none { it.userId == match.id } }

        assertTrue(Members.rows(page).data.none { it.userId == match.id })
        assertTrue(!Members.server.isMatched(me.id, match.id))
    }
}
