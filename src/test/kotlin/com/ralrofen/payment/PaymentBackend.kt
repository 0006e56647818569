package com.ralrofen.payment

import android.app.Activity
import android.os.Looper
import backend.Account
import backend.BackendServer
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.ralrofen.common.router.go
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One backend stand-in for the test JVM (ApiService reads Host.API_URL once), and a signed-in member. */
object PaymentBackend {
    val server: BackendServer get() = start.StandIn.server

    /** A new member, signed in on the login screen, on the main screen. */
    fun signIn(): Account = start.StandIn.account("buyer${server.nextId()}@example.com").also { start.StandIn.main(it) }

    /** The payment page of route [path], which no screen links to, opened by the app's router. */
    fun <T : Activity> open(path: String, type: Class<T>): T = go(path).let { start.StandIn.next(type) }

    /** The test's own purchase of [product]: the billing stand-in's store records it, and Play tells the backend. */
    fun buy(product: String): Purchase =
        PlayStore.record(RuntimeEnvironment.getApplication(), product).also { server.purchases[it.purchaseToken] = product }

    /** Runs the main looper until [done] holds, while the calls to the stand-in complete. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }
}
