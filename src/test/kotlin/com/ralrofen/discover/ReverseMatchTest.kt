/*
 * This test checks that the reverse-match list shows members whose seeking matches the signed-in
 * member's gender. It routes to /discover/reverseMatches, waits for a resumed
 * ReverseMatchFragment, and reads its rows.
 */
package com.ralrofen.discover

import com.ralrofen.common.router.go
import com.ralrofen.discover.activity.ReverseMatchesActivity
import com.ralrofen.discover.fragment.ReverseMatchFragment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Reverse matches are the members who seek someone like me. */
@RunWith(RobolectricTestRunner::class)
class ReverseMatchTest : MemberTest() {
    @Test
    fun listsWhoSeeksMe() {
        StandIn.launch()
        val me = Members.add("rita", gender = 2, seeking = 1)
        // Sam is a man who seeks women, like rita, so he should be listed.
        val seeker = Members.add("sam", gender = 1, seeking = 2)
        // Olaf is also a man but seeks men, so he must be left out.
        val other = Members.add("olaf", gender = 1, seeking = 1)
        Members.signIn(me)

        go("/discover/reverseMatches")
        val screen = StandIn.next(ReverseMatchesActivity::class.java)
        StandIn.until { screen.supportFragmentManager.fragments.any { it is ReverseMatchFragment && it.isResumed } }
        val page = screen.supportFragmentManager.fragments.filterIsInstance<ReverseMatchFragment>().first()
        // The wait is only for the seeker, so the check on olaf runs once rows have arrived.
        StandIn.until { Members.rows(page).data.any { it.userId == seeker.id } }

        val shown = Members.rows(page).data.map { it.userId }
        assertTrue(seeker.id in shown)
        assertFalse(other.id in shown)
    }
}
