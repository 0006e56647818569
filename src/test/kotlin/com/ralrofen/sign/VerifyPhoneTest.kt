package com.ralrofen.sign

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.main.activity.MainActivity
import com.ralrofen.sign.activity.RegisterVerifyPhoneActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.StandIn

/**
 * A member younger than a year whose phone is not verified is sent from the main screen to verify it, and
 * the code the backend sends verifies it; the page then goes back to the main screen, and not to itself again.
 */
@RunWith(RobolectricTestRunner::class)
class VerifyPhoneTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @Test
    fun codeSentToThePhoneVerifiesIt() {
        StandIn.launch()
        val server = StandIn.server
        val account = StandIn.account("vera@example.org").apply { phone = ""; phoneCountry = ""; profile["about"] = "Tea and long walks." }
        val main = Robolectric.buildActivity(MainActivity::class.java, StandIn.signIn(account)).setup()
        val screen = StandIn.next(RegisterVerifyPhoneActivity::class.java)
        screen.findViewById<EditText>(R.id.etPhoneNumber).setText("5550100")
        StandIn.tap(screen.findViewById(R.id.btnNext))
        StandIn.until { server.codes.values.any { it.first.endsWith("5550100") } }
        val code = synchronized(server.lock) { server.codes.values.last { it.first.endsWith("5550100") }.second }
        StandIn.until { screen.findViewById<TextView>(R.id.etVerifyCode1).isShown }
        listOf(R.id.etVerifyCode1, R.id.etVerifyCode2, R.id.etVerifyCode3, R.id.etVerifyCode4, R.id.etVerifyCode5, R.id.etVerifyCode6)
            .forEachIndexed { i, id -> screen.findViewById<EditText>(id).setText(code[i].toString()) }
        StandIn.tap(screen.findViewById(R.id.btnNext))
        StandIn.until { screen.isFinishing }
        assertEquals("5550100", account.phone.takeLast(7))
        // Its way to the main screen, which Android hands to the running one (MainActivity is singleTask): from there
        // no verify page opens again.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK, main.get().packageManager.getActivityInfo(main.get().componentName, 0).launchMode)
        val opened = generateSequence { app.nextStartedActivity }.toList()
        main.newIntent(opened.last { it.component?.className == MainActivity::class.java.name })
        StandIn.settle()
        assertEquals(emptyList<String?>(), generateSequence { app.nextStartedActivity }.map { it.component?.className }.toList())
    }

    /** Back from the code boxes by the change-number link, the number typed goes on again as it is. */
    @Test
    fun theChangeNumberLinkLetsTheSameNumberGoOn() {
        StandIn.launch()
        val account = StandIn.account("vic@example.org").apply { phone = ""; phoneCountry = ""; profile["about"] = "Tea and long walks." }
        Robolectric.buildActivity(MainActivity::class.java, StandIn.signIn(account)).setup()
        val screen = StandIn.next(RegisterVerifyPhoneActivity::class.java)
        screen.findViewById<EditText>(R.id.etPhoneNumber).setText("5550101")
        StandIn.tap(screen.findViewById(R.id.btnNext))
        StandIn.until { screen.findViewById<TextView>(R.id.etVerifyCode1).isShown }
        val title = screen.findViewById<TextView>(R.id.tvTitleTwo)
        (title.text as Spanned).getSpans(0, title.text.length, ClickableSpan::class.java).last().onClick(title)
        StandIn.settle()
        assertTrue(screen.findViewById<TextView>(R.id.btnNext).isEnabled)
    }
}
