package com.ralrofen.payment

import com.ralrofen.payment.activity.BuyCoinsActivity
import com.ralrofen.payment.activity.BuySpecialOffActivity
import com.ralrofen.payment.dialog.BuySpecialOfferSuccessDialog
import com.ralrofen.payment.dialog.PaymentStayDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Jobs 51 and 52: coins and special offers are credited only for a purchase the store recorded, once verified. */
@RunWith(RobolectricTestRunner::class)
class BuyCoinsTest {
    @Test
    fun coinsOnlyForAPurchaseTheStoreRecorded() {
        val me = PaymentBackend.signIn()
        val page = Robolectric.buildActivity(BuyCoinsActivity::class.java).setup().get()
        PaymentBackend.waitUntil { page.skuShowList.size == 3 }
        assertEquals(listOf("coins_10", "coins_30", "coins_50"), page.skuShowList.map { it.sku })
        assertEquals(listOf(4.99f, 12.99f, 19.99f), page.skuShowList.map { it.price })
        StandIn.tap(page.findViewById(R.id.tvContinue))
        PaymentBackend.waitUntil { ShadowDialog.getLatestDialog() is PaymentStayDialog }
        assertNull(me.profile["coins"])

        PaymentBackend.buy("coins_30")
        val next = Robolectric.buildActivity(BuyCoinsActivity::class.java).setup().get()
        PaymentBackend.waitUntil { me.profile["coins"] == 30 && next.subscribe.isDisposed }
    }

    @Test
    fun specialOfferIsVerifiedBeforeItIsCredited() {
        val me = PaymentBackend.signIn()
        PaymentBackend.buy("offer_coins_5")
        Robolectric.buildActivity(BuySpecialOffActivity::class.java).setup().get()
        PaymentBackend.waitUntil { ShadowDialog.getLatestDialog() is BuySpecialOfferSuccessDialog }
        assertEquals(5, me.profile["coins"])
    }
}
