package com.ralrofen.discover

import android.widget.Button
import backend.now
import com.ralrofen.discover.dialog.ViewedMeDialog
import com.ralrofen.discover.fragment.BigSearchFragment
import com.ralrofen.payment.activity.PaymentActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Job 16: past two pages of the browse list, a plain member is shown who viewed them, and the teaser leads to the upgrade. */
@RunWith(RobolectricTestRunner::class)
class ViewedMeTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @After
    fun close() = Members.close()

    @Test
    fun theViewersTeaserLeadsToTheUpgrade() {
        StandIn.launch()
        val me = Members.add("vita", gender = 2, seeking = 1)
        val found = (1..40).map { Members.add("man$it") }
        synchronized(Members.server.lock) { found.take(5).forEach { Members.server.visits[it.id to me.id] = now() } }
        Members.signIn(me)

        val browse = Members.host(BigSearchFragment())
        val more = browse.requireView().findViewById<SmartRefreshLayout>(com.ralrofen.common.R.id.srl_content)
        StandIn.until { Members.rows(browse).data.size >= 20 }
        more.autoLoadMore()
        StandIn.until { Members.rows(browse).data.size >= 40 }
        more.autoLoadMore()
        StandIn.until { ShadowDialog.getLatestDialog() is ViewedMeDialog }

        val teaser = ShadowDialog.getLatestDialog() as ViewedMeDialog
        StandIn.tap(teaser.findViewById<Button>(R.id.btBuy))
        assertEquals("PAYMENT_BANNER_INDEX_VISITOR_ALL", StandIn.started(PaymentActivity::class.java).getStringExtra("PAYMENT_BANNER_TYPE"))
    }
}
