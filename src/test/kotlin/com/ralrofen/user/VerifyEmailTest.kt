package com.ralrofen.user

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.ralrofen.user.activity.VerifyEmailActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.StandIn
import java.time.Duration

/** The code mailed to the member's address verifies it. */
@RunWith(RobolectricTestRunner::class)
class VerifyEmailTest {
    /**
     * Builds the page from an explicit intent and taps its send button, which StandIn.tap does
     * only after 600 ms of paused clock.
     */
    private fun ask(): VerifyEmailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), VerifyEmailActivity::class.java)
        val page = Robolectric.buildActivity(VerifyEmailActivity::class.java, intent).setup().get()
        StandIn.tap(page.findViewById(R.id.btnVerifyEmail))
        return page
    }

    @Test
    fun theMailedCodeVerifiesTheAddress() {
        val me = UserBackend.signIn("ada")
        val page = ask()
        StandIn.until { page.findViewById<Button>(R.id.btnVerifyEmail).text.toString().equals(page.getString(com.ralrofen.common.R.string.label_continue), true) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // Only the code is typed and nothing is tapped, so the test expects the typed text alone
        // to submit it.
        page.findViewById<EditText>(R.id.et_verify_code).setText(UserBackend.server.lastCode(me.email))
        StandIn.until { page.isFinishing }
        assertEquals(1, me.profile["emailVerified"])
    }

    @Test
    fun aWrongCodeLeavesTheAddressUnverified() {
        val me = UserBackend.signIn("bea")
        val page = ask()
        StandIn.until { page.findViewById<Button>(R.id.btnVerifyEmail).text.toString().equals(page.getString(com.ralrofen.common.R.string.label_continue), true) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // The mailed code plus one, kept at six digits. For example, 000123 becomes 000124, and
        // 999999 becomes 1000000, which takeLast(6) turns into 000000, so it always differs from
        // the mailed code.
        val wrong = (UserBackend.server.lastCode(me.email)!!.toInt() + 1).toString().padStart(6, '0').takeLast(6)
        page.findViewById<EditText>(R.id.et_verify_code).setText(wrong)
        // The toast shows that the server answered; only then are the profile and the page
        // checked.
        StandIn.until { StandIn.toast() != null }
        assertEquals(null, me.profile["emailVerified"])
        assertEquals(false, page.isFinishing)
    }
}
