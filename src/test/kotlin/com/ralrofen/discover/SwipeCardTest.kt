package com.ralrofen.discover

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import backend.now
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MatchDialog
import com.ralrofen.common.manager.showedToday
import com.ralrofen.discover.fragment.BrowseFragment
import fragment.CardFragment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import start.StandIn
import widget.swipeFlingView.SwipeFlingView
import java.time.Duration

/** A like on the top card is stored by the server, and a mutual like shows the match. */
@RunWith(RobolectricTestRunner::class)
class SwipeCardTest : MemberTest() {
    @After
    fun unpause() = ShadowChoreographer.setPaused(false)

    /** As StandIn.until, with the clock moving on (the paused frames lay the cards out). */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10) }
    }

    @Test
    fun likingACardWhoLikedMeIsAMatch() {
        StandIn.launch()
        val me = Members.add("cleo", gender = 2, seeking = 4)
        // A card under the fan's (newest first): the last card's exit swaps the card page for the
        // loading page, and a like answered after that is dropped with the page.
        val ana = Members.add("ana", gender = 4, seeking = 2)
        val fan = Members.add("kim", gender = 4, seeking = 2)
        synchronized(Members.server.lock) {
            me.profile["member"] = 1 // (no "likes me" card on top, as a plain member gets)
            // The cards show members with a photo.
            listOf(me, ana, fan).forEach { it.photos.add(linkedMapOf("attachId" to "${it.id}p", "url" to "", "status" to 1)) }
            Members.server.likes[fan.id to me.id] = now()
        }
        Members.signIn(me)
        showedToday("KEY_DISCOVER_LOCATION_PERMISSION_REMIND(user_id)", true)

        // The Discover tab's second page, the spark cards.
        val tab = StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_spark)
        // The radar's endless animations step frame by frame only as the clock moves on.
        ShadowChoreographer.setPaused(true)
        StandIn.tap(tab.requireView().findViewById(R.id.tvSpark))
        until { tab.childFragmentManager.fragments.size > 1 }
        val spark = tab.childFragmentManager.fragments.first { it !is BrowseFragment }
        fun card() = spark.childFragmentManager.fragments.filterIsInstance<CardFragment>().firstOrNull()
        // Few cards: the app offers to widen the search first (over the main screen's own prompts); the cards show once that closes.
        fun widen() = ShadowDialog.getShownDialogs().firstOrNull { it is CustomAlertDialog && it.isShowing }
        until { widen() != null }
        widen()?.dismiss()
        until { card()?.view?.findViewById<SwipeFlingView>(R.id.sfvCard)?.childCount ?: 0 > 0 }
        // The page's own like button (each card has a like mark of the same id).
        val page = card()!!.requireView() as ViewGroup
        val like = (0 until page.childCount).map(page::getChildAt).first { it.id == R.id.ivLike }
        until { like.isShown && like.width > 0 }
        assertTrue(like.isShown && like.width > 0)
        StandIn.tap(like)
        until { ShadowDialog.getShownDialogs().any { it is MatchDialog } }

        assertTrue((me.id to fan.id) in Members.server.likes)
        assertTrue(ShadowDialog.getShownDialogs().any { it is MatchDialog })
    }
}
