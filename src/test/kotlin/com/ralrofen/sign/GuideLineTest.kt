/*
 * Checks that the guideline screen keeps its agree control disabled until all four guideline icons
 * are tapped, and that agreeing then starts RegisterActivity. The screen is built from an intent
 * whose context is the splash activity that StandIn.launch returns.
 */
package com.ralrofen.sign

import android.content.Intent
import android.widget.TextView
import com.ralrofen.main.activity.GuideLineActivity
import com.ralrofen.sign.activity.RegisterActivity
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** The guidelines, agreed before sign-up, lead to the sign-up steps. */
@RunWith(RobolectricTestRunner::class)
class GuideLineTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @Test
    fun agreeingToAllFourOpensSignUp() {
        val splash = StandIn.launch()
        val screen = Robolectric.buildActivity(GuideLineActivity::class.java, Intent(splash, GuideLineActivity::class.java)).setup().get()
        val agree = screen.findViewById<TextView>(com.ralrofen.main.R.id.tvIAgree)
        listOf(com.ralrofen.main.R.id.ivNoOnlineOnly, com.ralrofen.main.R.id.ivDontBeAbusive, com.ralrofen.main.R.id.ivNoScammers)
            .forEach { StandIn.tap(screen.findViewById(it)) }
        // Three of the four icons are tapped at this point, so agreeing must still be refused.
        // Only the fourth tap, on ivNoLow, lets the next tap on tvIAgree open sign-up.
        assertFalse(agree.isEnabled)
        StandIn.tap(screen.findViewById(com.ralrofen.main.R.id.ivNoLow))
        StandIn.tap(agree)
        StandIn.started(RegisterActivity::class.java)
    }
}
