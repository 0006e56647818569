package com.ralrofen.message

import android.os.Looper
import backend.Account
import backend.BackendServer
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.common.net.Host
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * The message tests' view of the one stand-in server of the run (the app's API clients keep the
 * first address they are built with).
 */
object MessageBackend {
    val server: BackendServer get() = start.StandIn.server

    /** A new account named [name] and a token for it. */
    fun account(name: String): Pair<Account, AccessToken> = synchronized(server.lock) {
        val a = Account(server.nextId(), "$name${server.nextId()}@example.com", "secret1").apply { profile["username"] = name }
        server.accounts[a.id] = a
        a to AccessToken().apply { accessToken = server.grant(a)["access_token"] as String }
    }

    /** The other member's device: the app's socket, built after this, connects with [token]. */
    fun signIn(token: AccessToken) {
        UserManager.instance.accessToken = token
    }

    /** Signs [a] in on the login screen; [member] 1 is a bought plan. */
    fun session(a: Account, member: Int = 0): UserEntity {
        synchronized(server.lock) { a.profile["member"] = member }
        start.StandIn.signIn(a)
        return UserManager.instance.user!!
    }

    /** Runs the main looper until [check] holds or ten seconds pass. */
    fun waitFor(check: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!check() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
