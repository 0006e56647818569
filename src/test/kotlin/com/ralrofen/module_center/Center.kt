package com.ralrofen.module_center

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Account
import backend.Upload
import backend.center
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.manager.PageManger
import com.ralrofen.discover.Members
import start.StandIn

/** The App Center tests' members, the screens the App Center opens, and their list rows. */
object Center {
    val server get() = StandIn.server

    /** A new member signed in on a started app. */
    fun signIn(name: String): Account = Members.add(name).also { Members.signIn(it) }

    /** The screen the App Center entry [id] opens, from a tap on its row in the main screen's App Center tab. */
    fun <T : Activity> open(id: Int, type: Class<T>): T {
        val list = tab(id to "App $id").requireView().findViewById<RecyclerView>(R.id.app_list)
        StandIn.until { list.findViewHolderForAdapterPosition(0) != null }
        StandIn.tap(list.findViewHolderForAdapterPosition(0)!!.itemView)
        return StandIn.next(type)
    }

    /**
     * The main screen's App Center tab on the stand-in's [items], once its list is shown. A new tab goes to the sub
     * page PageManger last asked for (another test may have left the fun events there), so the App
     * Center page is asked for first; the app's own list starts empty, as in a new process.
     */
    fun tab(vararg items: Pair<Int, String>): AppCenterFragment {
        PageManger.instance.subPage.value = "/tabAppCenter/subAppCenter"
        AppCenterManager.instance.myAppList.clear()
        synchronized(server.lock) {
            server.center.items.clear()
            items.forEach { (id, title) -> server.center.items.add(linkedMapOf("id" to id, "item_title" to title, "item_detail" to "about $title")) }
        }
        val tab = StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_app_center)
        fun page() = tab.childFragmentManager.fragments.filterIsInstance<AppCenterFragment>().firstOrNull()
        StandIn.until { page()?.view?.findViewById<RecyclerView>(R.id.app_list)?.adapter?.itemCount ?: 0 > 0 }
        return page()!!
    }

    /** A stored photo of [a] of [photoType]; its attach id. */
    fun photo(a: Account, photoType: Int): String = synchronized(server.lock) {
        val u = Upload(server.nextId(), "image/jpeg", byteArrayOf(1, 2, 3), a.id)
        server.uploads[u.id] = u; a.photos.add(server.photoJson(u, photoType)); u.id
    }

    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    fun texts(v: View) = views(v).mapNotNull { (it as? TextView)?.text?.toString() }

    /** The row of [list] that shows [text], once it is shown. */
    fun row(list: RecyclerView, text: String): View {
        fun find() = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { r -> texts(r).any { text in it } }
        StandIn.until { find() != null }
        return find() ?: error("no row shows $text")
    }
}
