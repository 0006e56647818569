package com.ralrofen.payment

import com.ralrofen.libs.dialog.LoadingDialog
import com.ralrofen.payment.activity.BuyCoinsActivity
import com.ralrofen.payment.activity.BuySpecialOffActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Jobs 51 and 52: coins and special offers are verified with the backend before anything is credited. */
@RunWith(RobolectricTestRunner::class)
class BuyCoinsTest {
    @Test
    fun coinsOnlyForAPurchaseTheStoreRecorded() {
        val server = PaymentBackend.server
        val me = PaymentBackend.signIn()
        val activity = Robolectric.buildActivity(BuyCoinsActivity::class.java).setup().get()

        val forged = PaymentBackend.purchase(activity.packageName, "coins_100", "forged-coins-${me.id}")
        activity.onPurchasesUpdated(PaymentBackend.ok, mutableListOf(forged))
        PaymentBackend.waitUntil { activity.subscribe.isDisposed }
        assertNull(me.profile["coins"])

        val bought = PaymentBackend.purchase(activity.packageName, "coins_100", "coins-${me.id}")
        server.purchases[bought.purchaseToken] = "coins_100"
        activity.onPurchasesUpdated(PaymentBackend.ok, mutableListOf(bought))
        PaymentBackend.waitUntil { activity.subscribe.isDisposed }
        assertEquals(100, me.profile["coins"])
        assertFalse(activity.isFinishing)
    }

    @Test
    fun specialOfferIsVerifiedBeforeItIsCredited() {
        val server = PaymentBackend.server
        val me = PaymentBackend.signIn()
        val activity = Robolectric.buildActivity(BuySpecialOffActivity::class.java).setup().get()
        val bought = PaymentBackend.purchase(activity.packageName, "offer_coins_300", "offer-${me.id}")
        server.purchases[bought.purchaseToken] = "offer_coins_300"
        activity.onPurchasesUpdated(PaymentBackend.ok, mutableListOf(bought))
        PaymentBackend.waitUntil { activity.subscribe.isDisposed }
        assertEquals(300, me.profile["coins"])
        // Without a store the consume fails: the page stays, no loading left over it.
        PaymentBackend.waitUntil { ShadowDialog.getShownDialogs().none { it is LoadingDialog && it.isShowing } }
    }
}
