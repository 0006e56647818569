package com.ralrofen.agora

import activity.GoogleLoginActivity
import android.content.Intent
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.ralrofen.common.manager.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Google sign-in on the welcome screen; the account Google returns signs its owner in, and brings a disabled one back. */
@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    /** The welcome screen's Google button, and Google's sign-in screen answering with Gwen's account. */
    private fun google() {
        val splash = StandIn.launch()
        StandIn.tap(splash.findViewById(com.ralrofen.sign.R.id.llGoogle))
        val login = StandIn.next(GoogleLoginActivity::class.java)

        // Google's sign-in screen answers with the signed-in account.
        val google = shadowOf(login).nextStartedActivityForResult
        val signedIn = GoogleSignInAccount.zaa("g-4711", "id-token", "gwen@example.org", "Gwen", null, null, null, Long.MAX_VALUE / 2, "g-4711", emptySet())
        shadowOf(login).receiveResult(google.intent, 0, Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS).putExtra("googleSignInAccount", signedIn))
        val result = shadowOf(login).resultIntent
        assertEquals("g-4711", result.getStringExtra("uid"))

        shadowOf(splash).receiveResult(shadowOf(splash).nextStartedActivityForResult.intent, shadowOf(login).resultCode, result)
    }

    @Test
    fun googleAccountSignsItsOwnerIn() {
        val account = StandIn.account("gwen@example.org").apply { profile["googleUid"] = "g-4711" }
        google()
        StandIn.until { UserManager.instance.user != null }
        assertEquals(account.id, UserManager.instance.user?.userId)

        // Once Gwen has disabled her account, Google signs her in only after the reactivate dialog (agreement ticked, yes).
        synchronized(StandIn.server.lock) { account.disabled = true }
        google()
        StandIn.until { ShadowDialog.getLatestDialog()?.findViewById<View>(com.ralrofen.common.R.id.llAgree)?.isShown == true }
        assertEquals(null, UserManager.instance.user)
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.llAgree))
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.btn_yes))
        StandIn.until { UserManager.instance.user != null }
        assertEquals(account.id, UserManager.instance.user?.userId)
        assertFalse(account.disabled)
    }
}
