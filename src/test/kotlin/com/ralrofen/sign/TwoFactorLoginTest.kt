package com.ralrofen.sign

import android.widget.EditText
import com.ralrofen.common.dialog.PhoneNumberDialog
import com.ralrofen.common.dialog.VerifyEmailDialog
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.main.activity.MainActivity
import com.ralrofen.setting.activity.PatternLockGuideActivity
import com.ralrofen.sign.activity.VerifyIdentityActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Sign-in from a device the account has not used asks for a code sent by email or to the phone, then opens the main screen. */
@RunWith(RobolectricTestRunner::class)
class TwoFactorLoginTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    /** [email]'s member signs in on a device new to the account, and is asked to verify. */
    private fun fromNewDevice(email: String): VerifyIdentityActivity {
        SharedPreferenceUtil.put("KEY_FIRE_BASE_TOKEN", "device-2") // this device's push token
        StandIn.logIn(email, "secret1")
        return StandIn.next(VerifyIdentityActivity::class.java)
    }

    @Test
    fun newDeviceSignsInWithTheTextedCode() {
        val account = StandIn.account("ted@example.org").apply { devices.add("device-1"); phone = "+15550102"; phoneCountry = "1" }
        StandIn.tap(fromNewDevice("ted@example.org").findViewById(R.id.tvVerifyPhoneNumber))
        StandIn.until { ShadowDialog.getShownDialogs().any { it is PhoneNumberDialog } }
        ShadowDialog.getShownDialogs().filterIsInstance<PhoneNumberDialog>().last().apply {
            findViewById<EditText>(com.ralrofen.common.R.id.et_verify_code).setText(StandIn.server.lastCode(account.phone))
            StandIn.tap(findViewById(com.ralrofen.common.R.id.btnVerify))
        }
        StandIn.tap(StandIn.next(PatternLockGuideActivity::class.java).findViewById(com.ralrofen.setting.R.id.btnLater))
        StandIn.started(MainActivity::class.java)
        assertEquals(setOf("device-1", "device-2"), account.devices)
    }

    @Test
    fun newDeviceSignsInWithTheEmailedCode() {
        val account = StandIn.account("tess@example.org").apply { devices.add("device-1") }
        val verify = fromNewDevice("tess@example.org")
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
