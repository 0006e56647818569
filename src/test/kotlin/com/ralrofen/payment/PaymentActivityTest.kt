package com.ralrofen.payment

import android.view.View
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.payment.activity.PaymentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 49: the upgrade page opens from goUpgrade; with no store on the device nothing can be bought and the member stays unpaid. */
@RunWith(RobolectricTestRunner::class)
class PaymentActivityTest {
    @Test
    fun withoutAStoreThePurchaseEndsUnpaid() {
        val me = PaymentBackend.signIn()
        StandIn.routes()
        goUpgrade("PAYMENT_BANNER_INDEX_CHAT_WALLPAPER", from = "test")
        val page = StandIn.next(PaymentActivity::class.java)
        val loading = page.findViewById<DataLoadingView>(R.id.loadingView)
        PaymentBackend.waitUntil { loading.errorView.visibility == View.VISIBLE }
        assertTrue(page.skuShowList.isEmpty())

        StandIn.tap(page.findViewById(R.id.tvContinue))
        StandIn.until { true }
        assertFalse(page.isFinishing)
        assertNotEquals(1, me.profile["member"])
        assertEquals("PAYMENT_BANNER_INDEX_CHAT_WALLPAPER", page.bannerType)
    }
}
