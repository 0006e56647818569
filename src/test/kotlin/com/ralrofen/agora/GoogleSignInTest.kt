package com.ralrofen.agora

import activity.GoogleLoginActivity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.ralrofen.common.manager.UserManager
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.StandIn

/** Sign job 9: Google on the welcome screen; the account Google returns signs its owner in. */
@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @Test
    fun googleAccountSignsItsOwnerIn() {
        val account = StandIn.account("gwen@example.org").apply { profile["googleUid"] = "g-4711" }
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
        StandIn.until { UserManager.instance.user != null }
        assertEquals(account.id, UserManager.instance.user?.userId)
    }
}
