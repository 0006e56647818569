package com.ralrofen.discover

import android.widget.Button
import backend.now
import com.ralrofen.discover.dialog.ViewedMeDialog
import com.ralrofen.discover.fragment.BigSearchFragment
import com.ralrofen.payment.activity.PaymentActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Job 16: past two pages of the browse list, a plain member is shown who viewed them, and the teaser leads to the upgrade. */
@RunWith(RobolectricTestRunner::class)
class ViewedMeTest : MemberTest() {
    private val found = (1..40).map { Members.add("man$it") }

    /** The forty leave the stand-in's search, so they do not fill the first page other tests look at. */
    @After
    fun retire() = synchronized(Members.server.lock) { found.forEach { it.disabled = true } }

    @Test
    fun theViewersTeaserLeadsToTheUpgrade() {
        StandIn.launch()
        val me = Members.add("vita", gender = 2, seeking = 1)
        synchronized(Members.server.lock) { found.take(5).forEach { Members.server.visits[it.id to me.id] = now() } }
        Members.signIn(me)

        val browse = Members.host(BigSearchFragment())
        val more = browse.requireView().findViewById<SmartRefreshLayout>(com.ralrofen.common.R.id.srl_content)
        // Each next page is asked for here (the list, never laid out, would else ask on its own and race the pages),
        // once the last load's footer settled (autoLoadMore refuses before).
        more.setEnableAutoLoadMore(false)
        StandIn.until { Members.rows(browse).data.size >= 20 && more.autoLoadMore() }
        // Page 3 once the viewers (asked for after page 2) came back, as a reader scrolling on would.
        val viewers = BigSearchFragment::class.java.getDeclaredField("viewedMeList").apply { isAccessible = true }
        StandIn.until { (viewers.get(browse) as List<*>).size >= 4 && more.autoLoadMore() }
        StandIn.until { ShadowDialog.getLatestDialog() is ViewedMeDialog }

        val teaser = ShadowDialog.getLatestDialog() as ViewedMeDialog
        StandIn.tap(teaser.findViewById<Button>(R.id.btBuy))
        assertEquals("PAYMENT_BANNER_INDEX_VISITOR_ALL", StandIn.started(PaymentActivity::class.java).getStringExtra("PAYMENT_BANNER_TYPE"))
    }
}
