/*
 * Posts a poll from the "+" menu's poll screen with a question and two choices. The test runs the
 * post service that the screen started, then reads the filed moment under the server's lock. It
 * checks the moment's "timelineDescr" and "voteOptions". A second member then finds the two
 * choices in the row's poll list, votes for the first, and waits until it reads "Beach" and
 * "100%".
 */
package com.ralrofen.moment

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.moment.service.PostMomentService
import com.ralrofen.moment.ui.add.MomentPollActivity
import com.ralrofen.moment.ui.merge.AllFragment
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** A poll posted from its screen (the "+" menu of the App Center's moments) shows its choices in another member's App Center moments, who votes on it. */
@RunWith(RobolectricTestRunner::class)
class MomentPollTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @Test
    fun postedPollKeepsItsChoices() {
        val server = MomentBackend.server
        val asker = StandIn.account("asker${server.nextId()}@example.com")
        // add() opens the moments page with rows = false, so it does not wait for any moments
        // before it taps the "+" menu.
        val screen = MomentBackend.add(asker, R.id.addPollView, MomentPollActivity::class.java)
        screen.findViewById<EditText>(R.id.askQuestionEt).setText("Beach or mountains?")
        val choices = screen.findViewById<RecyclerView>(R.id.votingChoiceRv)
        // Choice rows 0 and 1 must already be bound, or the !! throws.
        listOf("Beach", "Mountains").forEachIndexed { i, text ->
            choices.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<EditText>(com.ralrofen.common.R.id.votingInput).setText(text)
        }
        val post = screen.window.decorView.findViewWithText(screen.getString(com.ralrofen.common.R.string.post_upper))
        StandIn.tap(post)
        // runStartedService waits for the next started service and checks that it is
        // PostMomentService. It then creates the service and runs its start command.
        MomentBackend.runStartedService(PostMomentService::class.java)
        // The stand-in files a post whole under its lock: read it there.
        StandIn.until { synchronized(server.lock) { server.timelines.values.any { it["userId"] == asker.id } } }
        // The asker's account is new, so single() expects exactly one moment by this account.
        val poll = synchronized(server.lock) { server.timelines.values.single { it["userId"] == asker.id } }
        assertEquals("Beach or mountains?" to listOf("Beach", "Mountains"), poll["timelineDescr"] to poll["voteOptions"])

        val voter = StandIn.account("voter${server.nextId()}@example.com")
        val feed = MomentBackend.center(voter, com.ralrofen.common.R.string.moments_upper, AllFragment::class.java)
        val shown = MomentBackend.row(feed, poll["timelineId"] as String).findViewById<RecyclerView>(R.id.rv_poll_list)
        // The row holds exactly one child for each choice.
        StandIn.until { shown.childCount == 2 }
        assertEquals(listOf(listOf("Beach"), listOf("Mountains")), (0 until 2).map { MomentBackend.texts(shown.getChildAt(it)) })
        StandIn.tap(shown.getChildAt(0))
        // The first tap is the poll's only vote, so "Beach" has 1 of 1 votes, which gives 100%.
        StandIn.until { MomentBackend.texts(shown.getChildAt(0)) == listOf("Beach", "100%") }
        assertEquals(listOf("Beach", "100%"), MomentBackend.texts(shown.getChildAt(0)))
    }

    /**
     * findViewsWithText matches, ignoring case, each view whose text contains [text]. first()
     * throws if nothing matches.
     */
    private fun android.view.View.findViewWithText(text: String): android.view.View {
        val found = ArrayList<android.view.View>()
        findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT)
        return found.first()
    }
}
