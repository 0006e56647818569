package com.ralrofen.setting

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import android.widget.TextView
import backend.Account
import backend.BackendServer
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.setting.activity.SettingActivity
import com.ralrofen.user.fragment.TabMeFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** The setting tests' view of the run's one stand-in server, a signed-in member and the settings hub. */
object SettingBackend {
    val server: BackendServer get() = StandIn.server

    /**
     * The app started as Android starts it (its content providers first), and a new member (a paying one when [gold])
     * signed in as the app keeps the session: the token and the profile the server returns.
     */
    fun signIn(name: String = "me", gold: Boolean = false): Account {
        started()
        return signIn(StandIn.account("$name${server.nextId()}@example.com").apply { if (gold) profile["member"] = 1 })
    }

    /** The app started as Android starts it (its content providers first), with no one signed in by this test. */
    fun started() {
        val app = RuntimeEnvironment.getApplication()
        StandIn.routes()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.sortedByDescending { it.initOrder }?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
    }

    /** Signs [a] in again, with the profile the server now holds. */
    fun signIn(a: Account): Account {
        synchronized(server.lock) {
            UserManager.instance.accessToken = AccessToken().apply { accessToken = server.grant(a)["access_token"] as String }
            UserManager.instance.user = JsonUtil.fromJson(server.gson.toJson(server.userJson(a, a)), UserEntity::class.java)
        }
        return a
    }

    /** The settings hub, opened from the Me tab's settings row. */
    fun hub(): SettingActivity {
        val page = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val me = TabMeFragment()
        page.supportFragmentManager.beginTransaction().add(android.R.id.content, me).commitNow()
        StandIn.tap(me.requireView().findViewById(com.ralrofen.user.R.id.settingLayer))
        return StandIn.next(SettingActivity::class.java)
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
