package com.ralrofen.discover

import android.os.Looper
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.now
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.discover.dialog.ViewedMeDialog
import com.ralrofen.discover.fragment.BigSearchFragment
import com.ralrofen.payment.activity.PaymentActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StandIn
import java.time.Duration

/** Past two pages of the Discover tab's browse list, a plain member is shown who viewed them (how often), and the teaser leads to the upgrade. */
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
        val viewers = found.take(5)
        synchronized(Members.server.lock) { viewers.forEach { Members.server.visits[it.id to me.id] = now() }; Members.server.visitCounts[viewers[3].id to me.id] = 3 }
        Members.signIn(me)

        val tab = StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_spark)
        fun lists(f: Fragment): List<Fragment> = f.childFragmentManager.fragments.flatMap { listOf(it) + lists(it) }
        StandIn.until { lists(tab).any { it is BigSearchFragment && it.isResumed } }
        val browse = lists(tab).filterIsInstance<BigSearchFragment>().first()
        val more = browse.requireView().findViewById<SmartRefreshLayout>(com.ralrofen.common.R.id.srl_content)
        val asked = BigSearchFragment::class.java.getDeclaredField("viewedMeList").apply { isAccessible = true }
        // The list asks for later pages on its own too, and the rate-us prompt may open over the teaser.
        fun teaser() = ShadowDialog.getShownDialogs().filterIsInstance<ViewedMeDialog>().firstOrNull()
        // Page 2, then page 3 once the viewers (asked for after page 2) came back, as a reader scrolling on
        // asks for them. The footer takes its last load back on delayed steps: the paused clock is moved on
        // for them, else autoLoadMore is refused for good.
        StandIn.until { Members.rows(browse).data.size >= 20 && more.autoLoadMore() }
        StandIn.until {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            teaser() != null || (asked.get(browse) as List<*>).size >= 4 && more.autoLoadMore()
        }
        StandIn.until { teaser() != null }

        val teaser = teaser()!!
        @Suppress("UNCHECKED_CAST")
        val shown = teaser.findViewById<RecyclerView>(R.id.rvList).adapter as BaseQuickAdapter<ListUserEntity, *>
        assertEquals(viewers.map { it.id }.toSet(), shown.data.map { it.userId }.toSet())
        assertEquals(viewers[3].id to 3, shown.data.first().let { it.userId to it.visitedMeCnt }) // the most frequent viewer first, with the count
        StandIn.tap(teaser.findViewById<Button>(R.id.btBuy))
        assertEquals("PAYMENT_BANNER_INDEX_VISITOR_ALL", StandIn.started(PaymentActivity::class.java).getStringExtra("PAYMENT_BANNER_TYPE"))
    }
}
