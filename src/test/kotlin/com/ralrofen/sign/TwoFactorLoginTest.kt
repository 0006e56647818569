package com.ralrofen.sign

import android.widget.EditText
import com.ralrofen.common.dialog.VerifyEmailDialog
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.main.activity.MainActivity
import com.ralrofen.setting.activity.PatternLockGuideActivity
import com.ralrofen.sign.activity.LoginActivity
import com.ralrofen.sign.activity.VerifyIdentityActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Jobs 5 and 6: sign-in from a device the account has not used asks for a code sent by email, then opens the main screen. */
@RunWith(RobolectricTestRunner::class)
class TwoFactorLoginTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @Test
    fun newDeviceSignsInWithTheEmailedCode() {
        val account = StandIn.account("tess@example.org").apply { devices.add("device-1") }
        SharedPreferenceUtil.put("KEY_FIRE_BASE_TOKEN", "device-2") // this device's push token
        StandIn.signInSheet(0)
        StandIn.next(LoginActivity::class.java).apply {
            findViewById<EditText>(R.id.edit_email).setText("tess@example.org")
            findViewById<EditText>(R.id.et_password).setText("secret1")
            StandIn.tap(findViewById(R.id.sign_in))
        }
        val verify = StandIn.next(VerifyIdentityActivity::class.java)
        StandIn.tap(verify.findViewById(R.id.tvVerifyEmail))
        StandIn.until { ShadowDialog.getLatestDialog() is VerifyEmailDialog }
        ShadowDialog.getLatestDialog().findViewById<EditText>(com.ralrofen.common.R.id.et_email_verify_code)
            .setText(StandIn.server.lastCode("tess@example.org"))
        // A build with pattern lock (app_has_pattern_lock) offers to set one first; "later" goes on to the main screen.
        StandIn.tap(StandIn.next(PatternLockGuideActivity::class.java).findViewById(com.ralrofen.setting.R.id.btnLater))
        StandIn.started(MainActivity::class.java)
        assertEquals(setOf("device-1", "device-2"), account.devices)
    }
}
