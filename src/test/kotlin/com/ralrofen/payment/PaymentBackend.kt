package com.ralrofen.payment

import android.os.Looper
import backend.Account
import backend.BackendServer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.Host
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** One backend stand-in for the test JVM (ApiService reads Host.API_URL once), and a signed-in member. */
object PaymentBackend {
    val server: BackendServer get() = start.StandIn.server

    /** A new member, signed in on the login screen. */
    fun signIn(): Account = start.StandIn.account("buyer${server.nextId()}@example.com").also { start.StandIn.signIn(it) }

    /** What Play hands the app after the user bought [product] under [token]. */
    fun purchase(packageName: String, product: String, token: String) = Purchase(
        """{"orderId":"GPA.$token","packageName":"$packageName","productIds":["$product"],"purchaseState":0,"purchaseToken":"$token","acknowledged":false}""",
        "signature"
    )

    val ok: BillingResult get() = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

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
