package com.ralrofen.setting

import android.Manifest
import android.widget.EditText
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.RightCheckItem
import com.ralrofen.setting.SettingBackend.text
import com.ralrofen.setting.activity.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.StandIn

/** The settings hub, its notification page (a switch shows as the server keeps it) and its password page. */
@RunWith(RobolectricTestRunner::class)
class SettingHubTest {
    /**
     * Starts the shared backend once for this class.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    /**
     * Opens a hub row's page inside the hub and returns only when its fragment in R.id.container
     * is resumed.
     */
    private fun page(hub: SettingActivity, row: Int) {
        StandIn.tap(hub.findViewById(row))
        StandIn.until { hub.supportFragmentManager.findFragmentById(R.id.container)?.isResumed == true }
    }

    @Test
    fun signOutFromTheHubEndsTheSessionOnTheServer() {
        val me = SettingBackend.signIn()
        // signOut first lets the main screen's delayed start-up calls run, then confirms the
        // sign-out.
        SettingBackend.signOut()
        // The app has forgotten the user locally.
        assertNull(UserManager.instance.user)
        // The server no longer maps any token to this member.
        assertFalse(me.id in SettingBackend.server.tokens.values)
    }

    @Test
    fun aMatchSwitchTurnedOffShowsOffWhenReopened() {
        // Grants the notification permissions up front, so the notification page runs as it would
        // for a member who has allowed them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.NOTIFICATION_SERVICE", Manifest.permission.POST_NOTIFICATIONS)
        val me = StandIn.account("nia${SettingBackend.server.nextId()}@example.com")
        // StandIn.signIn is used directly on the account made above.
        StandIn.signIn(me)
        // Each call opens a fresh hub, so the second call shows the switch as reloaded from the
        // server, not the state left on the first page.
        fun matches(): RightCheckItem {
            val hub = SettingBackend.hub()
            page(hub, com.ralrofen.common.R.id.setting_notification)
            // The switches show the server's values once Winks, which stays on, shows on.
            StandIn.until { hub.findViewById<RightCheckItem>(R.id.rcWinks)?.isChecked == true }
            // Returned after the wait, once the switches hold the server's values.
            return hub.findViewById(R.id.rcMatches)
        }
        // A new member's switches are on; turning one off asks first, and Yes sends it.
        val first = matches()
        assertTrue(first.isChecked)
        StandIn.tap(first)
        // btn_right on the confirm dialog is the Yes.
        StandIn.tap(SettingBackend.dialog().findViewById(com.ralrofen.common.R.id.btn_right))
        // The server stores the switch as new_match = 0.
        StandIn.until { me.settings["new_match"] == 0 }
        assertFalse(matches().isChecked)
    }

    @Test
    fun changedPasswordIsTheOneTheServerChecks() {
        val me = SettingBackend.signIn()
        val hub = SettingBackend.hub()
        page(hub, R.id.change_password)
        hub.findViewById<EditText>(R.id.current_password).setText("secret1")
        hub.findViewById<EditText>(R.id.new_password).setText("better22")
        hub.findViewById<EditText>(R.id.confirm_password).setText("better22")
        // Save is found by its text; text() throws if no view shows it.
        StandIn.tap(hub.window.decorView.text(hub.getString(com.ralrofen.common.R.string.label_save)))
        // Polls the account record until the change lands.
        StandIn.until { me.password == "better22" }
        assertEquals("better22", me.password)
    }

    @Test
    fun wrongCurrentPasswordKeepsTheOldOne() {
        val me = SettingBackend.signIn()
        val hub = SettingBackend.hub()
        page(hub, R.id.change_password)
        hub.findViewById<EditText>(R.id.current_password).setText("guess00")
        hub.findViewById<EditText>(R.id.new_password).setText("better22")
        hub.findViewById<EditText>(R.id.confirm_password).setText("better22")
        StandIn.tap(hub.window.decorView.text(hub.getString(com.ralrofen.common.R.string.label_save)))
        // The server's answer to a wrong current password is shown as a toast.
        StandIn.until { StandIn.toast() == "Incorrect email or password." }
        assertEquals("Incorrect email or password.", StandIn.toast())
        // The account keeps its original password.
        assertEquals("secret1", me.password)
    }
}
