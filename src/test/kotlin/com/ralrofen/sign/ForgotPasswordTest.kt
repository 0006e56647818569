package com.ralrofen.sign

import android.view.View
import android.widget.EditText
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.sign.activity.ForgotPasswordActivity
import com.ralrofen.sign.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** A forgotten password is reset from the sign-in screen's link. */
@RunWith(RobolectricTestRunner::class)
class ForgotPasswordTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    /**
     * Returns the reset screen as soon as the request is sent, before any answer arrives.
     */
    private fun reset(email: String): ForgotPasswordActivity {
        StandIn.signInSheet(0)
        StandIn.tap(StandIn.next(LoginActivity::class.java).findViewById(R.id.forget))
        return StandIn.next(ForgotPasswordActivity::class.java).apply {
            // The save button appears only once the form's first page is built.
            StandIn.until { findViewById<View>(R.id.btnSave) != null }
            findViewById<EditText>(R.id.etEmail).setText(email)
            StandIn.tap(findViewById(R.id.btnSave))
        }
    }

    @Test
    fun resetSendsACodeAndShowsTheSuccessPage() {
        // Creates the account, so the address is known to the server.
        StandIn.account("nora@example.org")
        val screen = reset("nora@example.org")
        // Page 1 of the pager is the success page.
        StandIn.until { screen.findViewById<ViewPager2>(R.id.vp_forgot_password).currentItem == 1 }
        assertEquals(1, screen.findViewById<ViewPager2>(R.id.vp_forgot_password).currentItem)
        // The server has recorded a code for that address.
        assertNotNull(StandIn.server.lastCode("nora@example.org"))
    }

    @Test
    fun unknownEmailShowsTheServersMessage() {
        // No account exists for this address.
        val screen = reset("nobody@example.org")
        StandIn.until { StandIn.toast() != null }
        // The toast shows the server's message text.
        assertEquals("User is invalid.", StandIn.toast())
        // The pager stays on the email page.
        assertEquals(0, screen.findViewById<ViewPager2>(R.id.vp_forgot_password).currentItem)
    }
}
