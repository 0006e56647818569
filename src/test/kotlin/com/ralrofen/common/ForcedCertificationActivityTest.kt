package com.ralrofen.common

import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.force.ForcedCertificationActivity
import com.ralrofen.common.router.go
import com.ralrofen.discover.Members
import com.ralrofen.user.activity.VerifyEmailActivity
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

/** Job 134, forced verification gate: a member who must verify is walked through the steps, the photo first. */
@RunWith(RobolectricTestRunner::class)
class ForcedCertificationActivityTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @Test
    fun gateStartsAtThePhotoStep() {
        StandIn.signIn(Members.add("fay").also { it.profile["mandatoryVerificationFlag"] = 1 })
        // The main screen opens the email page for an unverified email; leaving it asks for the verification.
        go("/user/verifyEmail")
        StandIn.next(VerifyEmailActivity::class.java).onBackPressed()
        val tip = ShadowDialog.getLatestDialog()
        assertEquals("Add a photo", tip.findViewById<TextView>(R.id.tv_title).text.toString())
        StandIn.tap(tip.findViewById(R.id.btn_right))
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
