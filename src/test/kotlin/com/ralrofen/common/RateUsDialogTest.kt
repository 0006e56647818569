/*
 * Holds three tests. Two drive RateUsDialog directly: five stars must lead to the store intent,
 * and two stars to the feedback texts. The third reopens the main screen until a
 * RateTheProductDialog is showing. It then follows that dialog to RateTheProductActivity, fills
 * both fields and reads the feedback the server stored. Only the third test goes through StandIn
 * and its server.
 */
package com.ralrofen.common

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.setting
import org.robolectric.RuntimeEnvironment
import com.ralrofen.common.activity.RateTheProductActivity
import com.ralrofen.common.dialog.RateTheProductDialog
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.libs.BaseApplication
import com.ralrofen.main.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import start.StandIn
import java.time.Duration

/** Rate the app: four or five stars lead to the store listing, fewer to feedback; the product form sends an opinion and its advantages. */
@RunWith(RobolectricTestRunner::class)
class RateUsDialogTest {
    /**
     * A getter, so each use returns the application Robolectric made for the current test rather
     * than a value kept from an earlier one.
     */
    private val app get() = RuntimeEnvironment.getApplication() as BaseApplication

    @Test
    fun fiveStarsOpenTheStoreListing() {
        val dialog = RateUsDialog(app).apply { show() }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        dialog.findViewById<android.view.View>(R.id.star_five).performClick()
        assertEquals(app.getString(R.string.rate_title_good), dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        // With five stars chosen, the yes button starts an ACTION_VIEW intent and closes the
        // dialog.
        dialog.findViewById<Button>(R.id.btn_yes).performClick()

        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The market URI is built from the app's own package name.
        assertEquals("market://details?id=${app.packageName}", started.dataString)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun twoStarsAskForAComment() {
        val dialog = RateUsDialog(app).apply { show() }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        dialog.findViewById<android.view.View>(R.id.star_two).performClick()
        assertEquals(app.getString(R.string.rate_title_bad), dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(app.getString(R.string.rate_tips_bad), dialog.findViewById<TextView>(R.id.tips).text.toString())
        // The button label is compared exactly, in upper case.
        assertEquals("COMMENT", dialog.findViewById<Button>(R.id.btn_yes).text.toString())
    }

    @Test
    fun theProductFormSendsOnceFilled() {
        // The server's next id keeps this address apart from the accounts other tests create on
        // the same server.
        val me = StandIn.account("rae${StandIn.server.nextId()}@example.org")
        StandIn.main(me)
        // The main photo tip (a member with no photo) is shown over it, so the prompt is looked for among the shown dialogs.
        fun prompt() = ShadowDialog.getShownDialogs().filterIsInstance<RateTheProductDialog>().lastOrNull { it.isShowing }
        // Up to ten more launches, stopping as soon as the prompt shows; with the first main()
        // that is at most eleven opens, as the message on the next line states.
        repeat(10) { if (prompt() == null) { StandIn.launch(signedIn = true); StandIn.next(MainActivity::class.java) } } // the app opened again
        StandIn.tap(checkNotNull(prompt()) { "no prompt after 11 opens" }.findViewById(R.id.bu_ok)) // the main screen's prompt
        val form = StandIn.next(RateTheProductActivity::class.java)
        val submit = form.findViewById<Button>(R.id.bu_submit)
        assertFalse(submit.isEnabled) // nothing written yet
        form.findViewById<EditText>(R.id.your_option).setText("Faster search")
        assertFalse(submit.isEnabled) // the advantages are asked for too
        form.findViewById<EditText>(R.id.advantages).setText("Clear profiles")
        StandIn.tap(submit)
        // The form finishes once the send has gone through, so the server's feedback can be read
        // after this.
        StandIn.until { form.isFinishing }
        // The second heading is the string resource, upper-cased, as it appears in the sent
        // content.
        val advantages = form.getString(R.string.optimize_advantages_title).uppercase()
        // The content joins both headings and answers on one line; last with a matching "from"
        // picks this member's newest entry.
        assertEquals("OPINION MATTER: Faster search $advantages: Clear profiles", StandIn.server.setting.feedback.last { it["from"] == me.id }["content"])
    }
}
