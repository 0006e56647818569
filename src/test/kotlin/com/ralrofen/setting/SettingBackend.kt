package com.ralrofen.setting

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Account
import backend.BackendServer
import com.ralrofen.setting.activity.SettingActivity
import com.ralrofen.sign.activity.SplashActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** The setting tests' view of the run's one stand-in server, a signed-in member and the settings hub. */
object SettingBackend {
    val server: BackendServer get() = StandIn.server

    /** A new member (a paying one when [gold]), signed in on the login screen of a started app. */
    fun signIn(name: String = "me", gold: Boolean = false): Account =
        signIn(StandIn.account("$name${server.nextId()}@example.com").apply { if (gold) synchronized(server.lock) { profile["member"] = 1 } })

    /** Signs [a] in (again) on the login screen. */
    fun signIn(a: Account): Account = a.also { StandIn.signIn(it) }

    /** The settings hub, opened from the main screen's Me tab, its settings row. */
    fun hub(): SettingActivity {
        val me = StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_profile)
        StandIn.tap(me.requireView().findViewById(com.ralrofen.user.R.id.settingLayer))
        return StandIn.next(SettingActivity::class.java)
    }

    /**
     * Signs the member out in the hub (its sign-out row, then the dialog's confirm) and returns the welcome screen it
     * opens. The main screen that shows the hub sends its start-up calls 5 s after it opens: they are let go first, as
     * sent after the sign-out, with no token, their "token is invalid" answers would end the session of whoever signs in next.
     */
    fun signOut(): SplashActivity {
        val hub = hub()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); StandIn.settle()
        StandIn.tap(hub.findViewById(R.id.sign_out))
        StandIn.tap(dialog().findViewById(com.ralrofen.common.R.id.btn_right))
        return StandIn.next(SplashActivity::class.java)
    }

    /** Taps the hub's row [id] and returns the screen it started. */
    fun <T : Activity> open(hub: Activity, id: Int, type: Class<T>): T {
        StandIn.tap(hub.findViewById(id))
        return StandIn.next(type)
    }

    fun View.texts(): List<TextView> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else listOfNotNull(this as? TextView)

    /** The view showing [text] (case ignored) in [root]. */
    fun View.text(text: String): TextView = texts().first { it.text.toString().equals(text, true) }

    /** The dialog the app showed last. */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()
}
