package com.ralrofen.module_center

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.center
import com.alibaba.android.arouter.launcher.ARouter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.AppCenterReviewEntity
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.discover.MemberTest
import com.ralrofen.discover.Members
import com.willy.ratingbar.ScaleRatingBar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 101: an App Center feature is rated from the tab, and the review is shown and liked. */
@RunWith(RobolectricTestRunner::class)
class AppCenterListTest : MemberTest() {
    companion object {
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    }

    private val server get() = Members.server

    /** The tab on the stand-in's items, once its list is shown. */
    private fun tab(vararg items: Pair<Int, String>): AppCenterFragment {
        AppCenterManager.instance.myAppList.clear() // the app's list outlives a test; a new process starts without it
        synchronized(server.lock) {
            server.center.items.clear()
            items.forEach { (id, title) -> server.center.items.add(linkedMapOf("id" to id, "item_title" to title, "item_detail" to "about $title")) }
        }
        val tab = Members.host(ARouter.getInstance().build("/tabAppCenter/appCenter").navigation() as Fragment)
        fun page() = tab.childFragmentManager.fragments.filterIsInstance<AppCenterFragment>().firstOrNull()
        StandIn.until { page()?.view?.findViewById<RecyclerView>(R.id.app_list)?.adapter?.itemCount ?: 0 > 0 }
        return page()!!
    }

    private fun row(page: AppCenterFragment, title: String, id: Int): View {
        val list = page.requireView().findViewById<RecyclerView>(R.id.app_list)
        val index = (list.adapter as AppCenterAdapter).data.indexOfFirst { it.title == title }
        return list.findViewHolderForAdapterPosition(index)!!.itemView.findViewById(id)
    }

    @Test
    fun aReviewIsStoredShownAndLiked() {
        StandIn.launch()
        val me = Members.add("bea").also { Members.signIn(it) }
        val page = tab(3 to "Help Desk", 11 to "Joke Corner")

        StandIn.tap(row(page, "Help Desk", R.id.tvWriteComment))
        val rate = StandIn.next(RateAppCenterActivity::class.java)
        rate.findViewById<ScaleRatingBar>(R.id.simpleRatingBar).rating = 4f
        rate.findViewById<EditText>(R.id.etContent).setText("Quick answers")
        StandIn.tap(views(rate.window.decorView).first { (it as? TextView)?.text?.toString() == rate.getString(com.ralrofen.common.R.string.label_post) })
        StandIn.until { server.center.reviews.values.any { it["userId"] == me.id } }
        assertEquals(listOf("3", 4, "Quick answers"), server.center.reviews.values.single { it["userId"] == me.id }.let { listOf(it["itemId"], it["score"], it["content"]) })

        StandIn.tap(row(page, "Help Desk", R.id.clickRateView))
        val reviews = StandIn.next(AppCenterReviewListActivity::class.java)
        val list = reviews.findViewById<RecyclerView>(R.id.recycler)
        val shown = list.adapter as BaseQuickAdapter<*, *>
        StandIn.until { shown.data.any { (it as AppCenterReviewEntity).content == "Quick answers" } }
        assertEquals(setOf("Quick answers"), shown.data.map { (it as AppCenterReviewEntity).content }.toSet())
        StandIn.tap(Boards.row(list, shown.headerLayoutCount).findViewById(R.id.ic_like))
        StandIn.until { server.center.reviewVotes.isNotEmpty() }
        assertEquals(setOf(server.center.reviews.values.single { it["userId"] == me.id }["reviewId"] to me.id), server.center.reviewVotes)
    }
}
