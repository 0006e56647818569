package com.ralrofen.user

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import backend.Account
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import org.robolectric.Robolectric
import start.StandIn

/** A member signed in on the shared stand-in, as the app holds one after sign-in, and a page to host a tab. */
object UserBackend {
    val server get() = StandIn.server

    /** Starts the app signed out (its providers set up Firebase), then signs [name] in with [profile]. */
    fun signIn(name: String, vararg profile: Pair<String, Any?>): Account {
        StandIn.launch()
        types()
        val account = StandIn.account("$name${server.nextId()}@example.org")
        synchronized(server.lock) { account.profile.putAll(profile) }
        val token = synchronized(server.lock) { server.grant(account)["access_token"] as String }
        UserManager.instance.accessToken = AccessToken().apply { accessToken = token }
        UserManager.instance.user = ApiService.api.getProfileInfo(account.id, 0).blockingFirst().data
        return account
    }

    /** The option lists the pages read (the bundled type_*.json are not in the tree). */
    fun types() {
        fun list(vararg v: String) = TypeEntityList(data = v.mapIndexed { i, s -> TypeEntity(1L shl i, s) }.toMutableList())
        TypeConfig.instance.typeGender = list("Man", "Woman", "Couple")
        TypeConfig.instance.typeRelation = list("Friendship", "Dating", "Marriage")
    }

    fun <T : Fragment> host(fragment: T): T {
        val page = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        page.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }
}
