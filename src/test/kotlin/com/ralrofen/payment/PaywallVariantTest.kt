package com.ralrofen.payment

import android.content.Intent
import com.ralrofen.common.router.CompPayment
import com.ralrofen.payment.activity.BisexualDayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 50, paywall variants: a premium bought on a paywall counts only when the store recorded it. */
@RunWith(RobolectricTestRunner::class)
class PaywallVariantTest {
    @Test
    fun premiumOnlyForAPurchaseTheStoreRecorded() {
        val server = PaymentBackend.server
        val me = PaymentBackend.signIn()
        val intent = Intent().putExtra(CompPayment.Payment.PAYMENT_BANNER_TYPE, CompPayment.Payment.PAYMENT_BANNER_INDEX_BOOST)
        val activity = Robolectric.buildActivity(BisexualDayActivity::class.java, intent).setup().get()
        assertEquals(CompPayment.Payment.PAYMENT_BANNER_INDEX_BOOST, activity.bannerType)

        // A purchase Play never recorded is refused and the page stays.
        val forged = PaymentBackend.purchase(activity.packageName, "premium_1m", "forged-${me.id}")
        activity.onPurchasesUpdated(PaymentBackend.ok, mutableListOf(forged))
        PaymentBackend.waitUntil { activity.subscribe.isDisposed }
        assertFalse(activity.isFinishing)
        assertNotEquals(1, me.profile["member"])

        val bought = PaymentBackend.purchase(activity.packageName, "premium_1m", "bought-${me.id}")
        server.purchases[bought.purchaseToken] = "premium_1m"
        activity.onPurchasesUpdated(PaymentBackend.ok, mutableListOf(bought))
        PaymentBackend.waitUntil { activity.isFinishing }
        assertEquals(1, me.profile["member"])
    }
}
