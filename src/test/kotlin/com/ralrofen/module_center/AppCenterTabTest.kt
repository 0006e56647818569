package com.ralrofen.module_center

import android.view.View
import com.ralrofen.discover.MemberTest
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.center
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.discover.Members
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 13: the main screen's App Center tab opens and lists the apps the server offers that the app knows. */
@RunWith(RobolectricTestRunner::class)
class AppCenterTabTest : MemberTest() {
    @Test
    fun tabListsTheServersApps() {
        StandIn.launch()
        Members.signIn(Members.add("ada"))
        synchronized(Members.server.lock) {
            Members.server.center.items.clear()
            listOf(5 to "Wish Board", 6 to "Joke Corner", 999 to "Unknown App").forEach { (id, title) ->
                Members.server.center.items.add(linkedMapOf("id" to id, "item_title" to title, "item_detail" to "about $title"))
            }
        }

        val tab = Members.host(ARouter.getInstance().build("/tabAppCenter/appCenter").navigation() as Fragment)
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        fun apps() = tab.childFragmentManager.fragments.filterIsInstance<AppCenterFragment>().flatMap { f -> f.view?.let { views(it) }.orEmpty() }
            .mapNotNull { (it as? RecyclerView)?.adapter as? AppCenterAdapter }.firstOrNull()?.data?.map { it.title }.orEmpty()
        StandIn.until { apps().isNotEmpty() }

        assertEquals(listOf("Wish Board", "Joke Corner"), apps())
    }
}
