package com.ralrofen.payment

import android.content.Intent
import com.ralrofen.common.router.CompPayment
import com.ralrofen.payment.activity.BisexualDayActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 50, paywall variants: a premium the store recorded as bought is verified, and the page closes. */
@RunWith(RobolectricTestRunner::class)
class PaywallVariantTest {
    @Test
    fun premiumForAPurchaseTheStoreRecorded() {
        val me = PaymentBackend.signIn()
        PaymentBackend.buy("premium_1m")
        val intent = Intent().putExtra(CompPayment.Payment.PAYMENT_BANNER_TYPE, CompPayment.Payment.PAYMENT_BANNER_INDEX_BOOST)
        val activity = Robolectric.buildActivity(BisexualDayActivity::class.java, intent).setup().get()
        assertEquals(CompPayment.Payment.PAYMENT_BANNER_INDEX_BOOST, activity.bannerType)
        PaymentBackend.waitUntil { activity.isFinishing }
        assertEquals(1, me.profile["member"])
    }
}
