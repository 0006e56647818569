package com.ralrofen.payment

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.payment.activity.PaymentActivity
import com.ralrofen.payment.dialog.PaymentStayDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/**
 * The upgrade page opens from goUpgrade on the plan the main screen loaded and lists the store's
 * products for the plan with their prices, and the count of members; Continue starts the store's purchase flow,
 * which the user leaves unpaid: the page stays, offers to go on, and the member stays unpaid.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentActivityTest {
    @Test
    fun plansListedAndThePurchaseEndsUnpaid() {
        val me = StandIn.account("buyer${StandIn.server.nextId()}@example.com")
        StandIn.main(me)
        StandIn.until { PaymentPlanManager.instance.paymentPlanLiveData.value?.regularPlan?.android?.planId == 1 }
        goUpgrade("PAYMENT_BANNER_INDEX_CHAT_WALLPAPER", from = "test")
        val page = StandIn.next(PaymentActivity::class.java)
        assertEquals(listOf("premium_6m", "premium_3m", "premium_1m"), page.mSku)
        PaymentBackend.waitUntil { page.skuShowList.size == 3 }
        assertEquals(listOf(59.99f, 44.99f, 19.99f), page.skuShowList.map { it.price })
        val rows = page.findViewById<RecyclerView>(R.id.rvPayment)
        StandIn.until { rows.childCount == 3 }
        assertEquals(3, rows.childCount)
        val members = page.findViewById<TextView>(R.id.tvMemberCount)
        StandIn.until { members.isShown }
        assertTrue(members.isShown)

        StandIn.tap(page.findViewById(R.id.tvContinue))
        PaymentBackend.waitUntil { ShadowDialog.getLatestDialog() is PaymentStayDialog }
        assertFalse(page.isFinishing)
        assertNotEquals(1, me.profile["member"])
        assertEquals("PAYMENT_BANNER_INDEX_CHAT_WALLPAPER", page.bannerType)
    }
}
