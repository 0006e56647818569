/*
 * Drives the coin and special-offer pages through PaymentBackend: each test signs in a new member,
 * opens a page by its route and checks the products and prices it lists. It then taps the buy
 * button with no purchase recorded, and nothing is credited. Next it records a store purchase with
 * PaymentBackend.buy and checks the member's coins on the page opened after it. Each purchase is
 * recorded before the page that should pick it up is opened.
 */
package com.ralrofen.payment

import android.widget.TextView
import com.ralrofen.common.router.CompPayment
import com.ralrofen.payment.activity.BuyCoinsActivity
import com.ralrofen.payment.activity.BuySpecialOffActivity
import com.ralrofen.payment.dialog.BuySpecialOfferSuccessDialog
import com.ralrofen.payment.dialog.PaymentStayDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/**
 * Coins and special offers are credited only for a purchase the store recorded, once verified, with
 * the coins of the pack bought; a subscription verified as a coin purchase credits none.
 */
@RunWith(RobolectricTestRunner::class)
class BuyCoinsTest {
    /**
     * Three rounds share one member: an unpaid tap credits nothing, coins_30 credits 30, and
     * premium_6m leaves 30.
     */
    @Test
    fun coinsOfThePackBoughtAndNoneForASubscription() {
        val me = PaymentBackend.signIn()
        val page = PaymentBackend.open(CompPayment.BuyCoins.PATH, BuyCoinsActivity::class.java)
        // Polls the main looper for up to ten seconds, because the product list fills in after the
        // page opens.
        PaymentBackend.waitUntil { page.skuShowList.size == 3 }
        assertEquals(listOf("coins_10", "coins_30", "coins_50"), page.skuShowList.map { it.sku })
        assertEquals(listOf("US $ 12.99", "Save 13%"), page.skuShowList[1].let { listOf(it.paySumPrice, it.paySave) })
        StandIn.tap(page.findViewById(R.id.tvContinue))
        PaymentBackend.waitUntil { ShadowDialog.getLatestDialog() is PaymentStayDialog }
        // The value is null, not 0, because no coin count was ever written for the new member.
        assertNull(me.profile["coins"])

        PaymentBackend.buy("coins_30")
        val next = PaymentBackend.open(CompPayment.BuyCoins.PATH, BuyCoinsActivity::class.java)
        // Waits for both the credit and the page closing itself.
        PaymentBackend.waitUntil { me.profile["coins"] == 30 && next.isFinishing }

        PaymentBackend.buy("premium_6m")
        PaymentBackend.open(CompPayment.BuyCoins.PATH, BuyCoinsActivity::class.java)
        PaymentBackend.waitUntil { StandIn.toast() == "The purchase could not be verified." }
        assertEquals(30, me.profile["coins"])
    }

    @Test
    fun specialOfferShowsItsOfferAndPriceAndIsCreditedOnceVerified() {
        val me = PaymentBackend.signIn()
        val page = PaymentBackend.open(CompPayment.BuySpecialOff.PATH, BuySpecialOffActivity::class.java)
        val price = page.findViewById<TextView>(R.id.tvPrice)
        StandIn.until { price.isShown && price.text.isNotEmpty() }
        assertEquals("1 Coins", page.findViewById<TextView>(R.id.tvCoinCount).text.toString())
        assertEquals("US $ 0.99", price.text.toString())
        StandIn.tap(page.findViewById(R.id.tvBuy))
        StandIn.settle()
        // The unpaid tap must neither close the page nor leave one of its own dialogs showing.
        assertFalse(page.isFinishing || ShadowDialog.getShownDialogs().any { it.isShowing && it.ownerActivity == page })

        PaymentBackend.buy("offer_coins_1")
        PaymentBackend.open(CompPayment.BuySpecialOff.PATH, BuySpecialOffActivity::class.java)
        PaymentBackend.waitUntil { ShadowDialog.getLatestDialog() is BuySpecialOfferSuccessDialog }
        // One coin, matching the "1 Coins" the page showed for the offer.
        assertEquals(1, me.profile["coins"])
    }
}
