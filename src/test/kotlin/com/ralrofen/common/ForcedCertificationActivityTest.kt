package com.ralrofen.common

import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.force.ForcedCertificationActivity
import com.ralrofen.discover.Members
import com.ralrofen.main.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Forced verification gate: the Me tab tells a member who must verify the step that comes first (the photo), and its button opens the steps. */
@RunWith(RobolectricTestRunner::class)
class ForcedCertificationActivityTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @Test
    fun gateStartsAtThePhotoStep() {
        // The flag under the name the app reads (snake_case); a member who has written about himself, whom the Me tab does not send to complete his profile first.
        val fay = Members.add("fay").also { synchronized(StandIn.server.lock) { it.profile["mandatory_verification_flag"] = 1; it.profile["about"] = "I run a bakery and hike on Sundays." } }
        StandIn.tab(StandIn.main(fay), R.id.navigation_profile)
        fun tip() = ShadowDialog.getShownDialogs().lastOrNull { it.findViewById<TextView>(R.id.tv_title)?.text?.toString() == "Add a photo" }
        StandIn.until { tip() != null }
        StandIn.tap(tip()!!.findViewById(R.id.btn_right))
        val gate = StandIn.next(ForcedCertificationActivity::class.java)
        StandIn.until { gate.findViewById<TextView>(R.id.tvTitle) != null }
        assertEquals("Add a photo", gate.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("Verify now", gate.findViewById<Button>(R.id.btnVerify).text.toString())
    }

    @Test
    fun aMemberWhoNeedNotVerifyIsNotSentThere() {
        StandIn.launch()
        val main = Robolectric.buildActivity(MainActivity::class.java, StandIn.signIn(Members.add("gus"))).setup().get()
        // The Me tab's profile load hands the member's flag (0) on again.
        val me = StandIn.tab(main, R.id.navigation_profile).requireView()
        StandIn.until { me.findViewById<TextView>(com.ralrofen.user.R.id.tvUsername).text.startsWith("GUS") }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertFalse(generateSequence { app.nextStartedActivity }.any { it.component?.className == ForcedCertificationActivity::class.java.name })
    }
}
