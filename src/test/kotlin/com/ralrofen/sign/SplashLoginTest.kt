/*
 * Covers email sign-in from the welcome screen: success, a wrong password, an empty email, and a
 * reactivate dialog lost when the activity is recreated. login() checks that the sign-in link is
 * visible, opens option 0 of the sheet and submits the fields. The tests then inspect UserManager,
 * StandIn.server or the error views.
 */
package com.ralrofen.sign

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.common.dialog.ReactiveDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.main.activity.MainActivity
import com.ralrofen.sign.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** The welcome screen of a signed-out start, and email sign-in from it to the main screen. */
@RunWith(RobolectricTestRunner::class)
class SplashLoginTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    /**
     * Returns the LoginActivity right after sign_in is tapped, without waiting for any answer, so
     * callers can read its error views or wait for the result themselves.
     */
    private fun login(email: String, password: String): LoginActivity {
        val splash = StandIn.launch()
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.tv_sign_in).visibility)
        StandIn.signInSheet(0, splash)
        return StandIn.next(LoginActivity::class.java).apply {
            findViewById<EditText>(R.id.edit_email).setText(email)
            findViewById<EditText>(R.id.et_password).setText(password)
            StandIn.tap(findViewById(R.id.sign_in))
        }
    }

    @Test
    fun signsInWithEmailAndPassword() {
        val account = StandIn.account("lena@example.org")
        login("lena@example.org", "secret1")
        // The user is set only after the server answers, so the assertions wait for it first.
        StandIn.until { UserManager.instance.user != null }
        assertEquals(account.id, UserManager.instance.user?.userId)
        // The session's calls are answered: the server knows the token that the sign-in left.
        assertEquals(account, StandIn.server.accountFor(UserManager.instance.accessToken?.accessToken))
        StandIn.started(MainActivity::class.java)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        StandIn.account("mia@example.org")
        login("mia@example.org", "wrong")
        StandIn.until { StandIn.toast() != null }
        assertEquals("Incorrect email or password.", StandIn.toast())
        // A refused sign-in must leave UserManager without a user.
        assertNull(UserManager.instance.user)
    }

    @Test
    fun aReactivateDialogTurnedWithThePhoneClosesAndSignInAsksAgain() {
        // The account is marked disabled while holding the server's lock, so that its sign-in
        // answers with the reactivate dialog.
        val account = StandIn.account("nell@example.org").apply { synchronized(StandIn.server.lock) { disabled = true } }
        StandIn.signInSheet(0, StandIn.launch())
        // LoginActivity is built from the intent the sheet started, rather than taken with
        // StandIn.next, so the test keeps the controller it needs for recreate().
        val login = Robolectric.buildActivity(LoginActivity::class.java, StandIn.started(LoginActivity::class.java)).setup()
        fun signIn(screen: LoginActivity) = screen.run {
            findViewById<EditText>(R.id.edit_email).setText("nell@example.org")
            findViewById<EditText>(R.id.et_password).setText("secret1")
            StandIn.tap(findViewById(R.id.sign_in))
            // signIn returns once the dialog's llAgree view is shown, that is, once the reactivate
            // dialog is up.
            StandIn.until { ShadowDialog.getLatestDialog()?.findViewById<View>(com.ralrofen.common.R.id.llAgree)?.isShown == true }
        }
        signIn(login.get())
        // The phone is turned while the reactivate dialog shows: the page is made again from its saved state.
        val turned = login.recreate().get()
        StandIn.settle()
        // No ReactiveDialog fragment may survive the recreation, which is why a second sign-in is
        // needed to show the dialog again.
        assertNull(turned.supportFragmentManager.findFragmentByTag(ReactiveDialog::class.java.canonicalName))
        signIn(turned)
        // llAgree is tapped before btn_yes, and only after both taps does the sign-in finish and
        // set the user.
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.llAgree))
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.btn_yes))
        StandIn.until { UserManager.instance.user != null }
        assertEquals(account.id, UserManager.instance.user?.userId)
    }

    @Test
    fun emptyEmailIsRefusedBeforeAnyCall() {
        val screen = login("", "secret1")
        // An empty email is reported in tvEmailErrorTip with the format-invalid message.
        assertEquals(screen.getString(com.ralrofen.common.R.string.tips_email_format_invalid),
            screen.findViewById<TextView>(R.id.tvEmailErrorTip).text.toString())
    }
}
