package com.ralrofen.common

import android.os.Looper
import backend.BackendServer
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.Host
import com.ralrofen.libs.utils.json.JsonUtil
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The stand-in backend for the common tests: started once, before ApiService is first built. */
object TestBackend {
    val server: BackendServer get() = start.StandIn.server

    /** A new member [name] ([member] 1: a bought plan), signed in on the login screen. */
    fun signUp(name: String, member: Int = 0): UserEntity {
        val a = start.StandIn.account("$name@example.org")
        synchronized(server.lock) { a.profile["member"] = member }
        start.StandIn.signIn(a)
        return UserManager.instance.user!!
    }

    /** Runs the main looper until [done] holds (the calls answer on other threads). */
    fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(done())
    }
}
