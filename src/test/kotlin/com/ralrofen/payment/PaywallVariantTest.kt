package com.ralrofen.payment

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.setting
import com.ralrofen.common.router.CompPayment
import com.ralrofen.payment.activity.BisexualDayActivity
import com.ralrofen.payment.activity.MMPaymentActivity
import com.ralrofen.payment.activity.PaymentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/**
 * Paywall variants: a premium the store recorded is verified by the upgrade page the Me tab opens, which
 * closes; the store then answers it as acknowledged, so the paywalls opened later do not verify it again. They list
 * each product at its own price, with prices and savings in their number formats; the MM paywall's button names the
 * row it highlights, and Bisexual Day counts the members.
 */
@RunWith(RobolectricTestRunner::class)
class PaywallVariantTest {
    @Test
    fun premiumVerifiedOnceAndEachRowAtItsOwnPrice() {
        val me = StandIn.account("buyer${StandIn.server.nextId()}@example.com")
        val main = StandIn.main(me)
        PaymentBackend.buy("premium_1m")
        StandIn.tap(StandIn.tab(main, com.ralrofen.common.R.id.navigation_profile).requireView().findViewById(com.ralrofen.user.R.id.tvBannerUpgrade))
        val upgrade = StandIn.next(PaymentActivity::class.java)
        PaymentBackend.waitUntil { upgrade.isFinishing }
        assertEquals(1, me.profile["member"])

        val mm = PaymentBackend.open(CompPayment.MMPayment.PATH, MMPaymentActivity::class.java)
        PaymentBackend.waitUntil { mm.skuShowList.size == 5 }
        assertEquals(listOf(12, 6, 3, 1, -1), mm.skuShowList.map { it.month })
        assertEquals(listOf(89.99f, 59.99f, 44.99f, 19.99f, 4.99f), mm.skuShowList.map { it.price })
        assertEquals("$ 7.50/mo", text(mm.findViewById(R.id.rvPayment), 0, R.id.tvMoPrice))
        // The highlighted row, 3 months, is the one the button names and a tap buys.
        assertEquals(listOf(false, true), listOf(0, 2).map { row(mm.findViewById(R.id.rvPayment), it).findViewById<View>(R.id.clRoot).isSelected })
        assertEquals("Continue with price $ 44.99 USD", mm.findViewById<TextView>(R.id.tvBottomContinue).text.toString())

        val day = PaymentBackend.open(CompPayment.BisexualDayPayment.PATH, BisexualDayActivity::class.java)
        PaymentBackend.waitUntil { day.skuShowList.size == 3 }
        assertEquals(listOf(1 to 19.99f, 3 to 44.99f, 6 to 59.99f), day.skuShowList.map { it.month to it.price })
        assertEquals("US $ 59.99", text(day.findViewById(R.id.rvPayment), 2, R.id.tvPrice))
        assertEquals("Save 50%", text(day.findViewById(R.id.rvPayment), 2, R.id.tvSave))
        val members = day.findViewById<TextView>(R.id.tvMemberCount)
        val counted = Regex("Payment note with count [1-9][\\d,]* [1-9]\\d*") // members, years
        StandIn.until { counted.matches(members.text) }
        assertTrue(members.text.toString(), counted.matches(members.text))
        StandIn.settle()
        assertFalse(mm.isFinishing || day.isFinishing)
        assertEquals(1, StandIn.server.setting.payments[me.id]?.size)
    }

    /** Row [row] of [rows], once laid out. */
    private fun row(rows: RecyclerView, row: Int): View {
        StandIn.until { rows.findViewHolderForAdapterPosition(row) != null }
        return rows.findViewHolderForAdapterPosition(row)!!.itemView
    }

    /** The text of view [id] in row [row] of [rows], once laid out. */
    private fun text(rows: RecyclerView, row: Int, id: Int): String = row(rows, row).findViewById<TextView>(id).text.toString()
}
