package com.ralrofen.payment

import android.view.View
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.payment.activity.PaymentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.StandIn

/**
 * Job 49: the upgrade page opens from goUpgrade on the plan the main screen loaded and asks the store for
 * the plan's products; with no store on the device nothing can be bought and the member stays unpaid.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentActivityTest {
    @Test
    fun withoutAStoreThePurchaseEndsUnpaid() {
        val me = StandIn.account("buyer${StandIn.server.nextId()}@example.com")
        StandIn.main(me)
        StandIn.until { PaymentPlanManager.instance.paymentPlanLiveData.value?.regularPlan?.android?.planId == 1 }
        goUpgrade("PAYMENT_BANNER_INDEX_CHAT_WALLPAPER", from = "test")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val page = Robolectric.buildActivity(PaymentActivity::class.java,
            generateSequence { app.nextStartedActivity }.first { it.component?.className == PaymentActivity::class.java.name }).setup().get()
        assertEquals(listOf("premium_6m", "premium_3m", "premium_1m"), page.mSku)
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
