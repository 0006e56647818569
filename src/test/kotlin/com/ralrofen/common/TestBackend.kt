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

    /** Registers [name] through the app's Api and signs the session in as that member. */
    fun signUp(name: String, member: Int = 0): UserEntity {
        server
        val email = "$name@example.org"
        val user = ApiService.api.register(mapOf("user[email]" to email, "user[password]" to "secret1", "user[username]" to name), "")
            .blockingFirst().data!!
        val signIn = ApiService.api.signIn(email, "secret1", "", "", "", "").blockingFirst().data
        // The session as the sign part leaves it, without the setters' Firebase user ids (no Firebase here).
        session("accessToken", JsonUtil.fromJson(JsonUtil.toJson(signIn), AccessToken::class.java))
        session("user", user.apply { this.member = member })
        return user
    }

    private fun session(field: String, value: Any?) =
        UserManager::class.java.getDeclaredField(field).apply { isAccessible = true }.set(UserManager.instance, value)

    /** Runs the main looper until [done] holds (the calls answer on other threads). */
    fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(done())
    }
}
