package com.ralrofen.common

import com.airbnb.lottie.LottieAnimationView
import com.ralrofen.common.activity.festival.FestivalActivity
import com.ralrofen.common.router.go
import com.ralrofen.discover.Members
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Seasonal event: the shown event card joins the member to the event, and closes from its cancel button. */
@RunWith(RobolectricTestRunner::class)
class FestivalActivityTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @Test
    fun theCardJoinsTheEventAndCloses() {
        val me = Members.add("eve")
        StandIn.signIn(me)
        // The main screen opens the running event's card.
        go("/common/festival") { withString("event_id", "1") }
        val card = StandIn.next(FestivalActivity::class.java)
        val art = card.findViewById<LottieAnimationView>(R.id.iv_christmas)
        StandIn.until { art.composition != null }
        assertTrue(art.composition!!.layers.isNotEmpty()) // the card shows a shape
        StandIn.until { synchronized(StandIn.server.lock) { "christmas_1" in me.settings } }
        assertTrue(synchronized(StandIn.server.lock) { "christmas_1" in me.settings })
        StandIn.tap(card.findViewById(R.id.iv_cancel))
        assertTrue(card.isFinishing)
    }
}
