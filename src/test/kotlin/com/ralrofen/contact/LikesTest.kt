/*
 * These tests check that a one-way like shows the liker on the Likes me page. The test signs in,
 * routes to /contact/likes, and reads the resumed ContactLikeMeFragment's rows. It then taps the
 * row and checks the profile screen it opens and the visit it records on the server.
 */
package com.ralrofen.contact

import android.widget.TextView
import backend.now
import com.ralrofen.common.router.go
import com.ralrofen.contact.ui.like.ContactLikeMeFragment
import com.ralrofen.contact.ui.like.LikesActivity
import com.ralrofen.discover.MemberTest
import com.ralrofen.discover.Members
import com.ralrofen.profile.activity.UserProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** A member another account liked sees them under Likes me and opens their profile. */
@RunWith(RobolectricTestRunner::class)
class LikesTest : MemberTest() {
    @Test
    fun aLikerIsListedUnderLikesMeAndOpensTheirProfile() {
        StandIn.launch()
        val me = Members.add("lia", gender = 2, seeking = 1)
        val fan = Members.add("finn")
        // A like only from finn to lia, so this is not a match and finn belongs under Likes me.
        synchronized(Members.server.lock) { Members.server.likes[fan.id to me.id] = now() }
        Members.signIn(me)

        go("/contact/likes")
        val likes = StandIn.next(LikesActivity::class.java)
        StandIn.until { likes.supportFragmentManager.fragments.any { it is ContactLikeMeFragment && it.isResumed } }
        val likesMe = likes.supportFragmentManager.fragments.filterIsInstance<ContactLikeMeFragment>().first()
        StandIn.until { Members.rows(likesMe).data.isNotEmpty() }
        // Only finn is listed, not lia herself.
        assertEquals(listOf(fan.id), Members.rows(likesMe).data.map { it.userId })

        Members.tapRow(likesMe, 0)
        val profile = StandIn.next(UserProfileActivity::class.java)
        val name = profile.findViewById<TextView>(com.ralrofen.profile.R.id.tv_act_profile_user_name)
        // The username was stored as "finn"; the profile screen's name view is expected to show it
        // upper-cased.
        StandIn.until { name.text.toString() == "FINN" }
        assertEquals("FINN", name.text.toString())
        // Opening the profile records a visit keyed (visitor, visited) on the server.
        assertTrue((me.id to fan.id) in Members.server.visits)
    }
}
