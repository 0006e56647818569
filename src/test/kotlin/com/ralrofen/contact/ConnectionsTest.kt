package com.ralrofen.contact

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import backend.now
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.NewMatchListDialog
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
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** My matches are listed, and unmatching one drops the row and the match on the server. */
@RunWith(RobolectricTestRunner::class)
class ConnectionsTest : MemberTest() {
    @Test
    fun unmatchingRemovesTheMatch() {
        // Gender 2 seeking 1 makes ivy a woman who seeks men; otto takes the defaults of
        // Members.add, a man (1) seeking women (2).
        val me = Members.add("ivy", gender = 2, seeking = 1)
        val match = Members.add("otto")
        // The likes map is keyed (liker, liked), so one entry in each direction is the mutual like
        // that makes a match; both entries are written inside one hold of the server lock.
        synchronized(Members.server.lock) { Members.server.likes[me.id to match.id] = now(); Members.server.likes[match.id to me.id] = now() }

        val main = StandIn.main(me)
        StandIn.tap(main.findViewById(com.ralrofen.common.R.id.navigation_contacts))
        val tabs = main.findViewById<CustomMasonRecyclerIndicatorView>(R.id.ivTop)
        // The indicator must be laid out and its fourth item must exist before the tap; otherwise
        // getItemView(3) is null and the `!!` throws.
        StandIn.until { tabs.height > 0 && tabs.getItemView(3) != null }
        StandIn.tap(tabs.getItemView(3)!!)
        // The fourth item is the one that brings up MatchesFragment, and only a resumed one
        // counts, so the rows read next belong to a live page.
        StandIn.until { main.supportFragmentManager.all().any { it is MatchesFragment && it.isResumed } }
        val page = main.supportFragmentManager.all().filterIsInstance<MatchesFragment>().first()
        val list = page.requireView().findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)
        // The holder is looked up afresh on each call because row 0 may not be bound yet; the call
        // gives null until it is.
        fun unmatch() = list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.unMatchTv)
        // The wait needs both the data and a non-zero height on the unmatch view, so the tap below
        // lands on a laid-out view.
        StandIn.until { Members.rows(page).data.isNotEmpty() && (unmatch()?.height ?: 0) > 0 }
        // Exactly one row, otto's: the signed-in member is not listed among her own matches.
        assertEquals(listOf(match.id), Members.rows(page).data.map { it.userId })
        assertTrue(unmatch()!!.isShown)
        StandIn.tap(unmatch()!!)
        // The row leaves the adapter only after the unmatch has gone through the app.
        StandIn.until { Members.rows(page).data.none { it.userId == match.id } }

        // This repeats the wait's condition as an assertion, so a row that never left fails here.
        assertTrue(Members.rows(page).data.none { it.userId == match.id })
        // The list alone is not enough; the server must also no longer count the pair as matched.
        assertTrue(!Members.server.isMatched(me.id, match.id))
    }

    /** The new-matches dialog of the main screen's start: the card a message goes to leaves it, the other stays. */
    @Test
    fun messagingANewMatchDropsItsCard() {
        val me = Members.add("uma", gender = 2, seeking = 1)
        val matches = listOf(Members.add("pete"), Members.add("rolf"))
        synchronized(Members.server.lock) {
            me.profile["member"] = 1
            // Both matches get likes in each direction, written under the same lock as uma's
            // profile flag.
            matches.forEach { Members.server.likes[me.id to it.id] = now(); Members.server.likes[it.id to me.id] = now() }
        }
        StandIn.main(me)
        // Another of the start's prompts may open above it.
        fun shown() = ShadowDialog.getShownDialogs().filterIsInstance<NewMatchListDialog>().lastOrNull()
        StandIn.until { shown() != null }
        val dialog = shown()!!
        val cards = dialog.findViewById<RecyclerView>(com.ralrofen.common.R.id.user_list)
        // The cast only fixes the row type, so each card's ListUserEntity userId can be read.
        @Suppress("UNCHECKED_CAST") val rows = cards.adapter as BaseQuickAdapter<ListUserEntity, *>
        // Both cards must be in the data and row 0 must be bound before the message is typed.
        StandIn.until { rows.data.size == 2 && cards.findViewHolderForAdapterPosition(0) != null }
        // Whatever order the server returns, the card at data index 0 is the one the send is
        // expected to drop.
        val first = rows.data[0].userId
        dialog.findViewById<EditText>(com.ralrofen.common.R.id.et_input).setText("Hello")
        StandIn.tap(dialog.findViewById(com.ralrofen.common.R.id.tv_send))
        StandIn.until { rows.data.size == 1 }
        // The expected list is the two match ids minus the first; for example, if pete's card came
        // first, only rolf's id stays.
        assertEquals(matches.map { it.id }.filter { it != first }, rows.data.map { it.userId })
    }
}
