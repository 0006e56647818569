package com.ralrofen.moment

import android.app.Activity
import android.app.Service
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.Account
import backend.BackendServer
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.main.activity.MainActivity
import com.ralrofen.module_center.TabAppCenter
import com.ralrofen.moment.ui.merge.AllFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import start.StandIn

/** The moment tests' view of the run's stand-in server, its members, and the App Center pages that show the feed and the fun events. */
object MomentBackend {
    val server: BackendServer get() = StandIn.server

    /** A new member (with [profile] fields), signed in on the login screen of a started app. */
    fun signIn(name: String, profile: Map<String, Any> = emptyMap()): Account =
        use(StandIn.account("$name${server.nextId()}@example.com").also { synchronized(server.lock) { it.profile.putAll(profile) } })

    /** [a] signed in (again) on the login screen. */
    fun use(a: Account): Account = a.also { StandIn.signIn(it) }

    /** Runs the service the app started last, as Android would. */
    fun runStartedService(type: Class<out Service>) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        StandIn.until { app.peekNextStartedService() != null }
        val intent: Intent = app.nextStartedService
        check(intent.component?.className == type.name) { "started ${intent.component}" }
        Robolectric.buildService(type, intent).create().startCommand(0, 1)
    }

    private var shown: ActivityController<MainActivity>? = null

    /**
     * [a] signed in on the main screen, its App Center tab on the page titled [title] (as a member taps
     * that title; /moment/momentTab selects MOMENTS the same way), once that page's list holds rows (or has its first answer).
     */
    fun <T : Fragment> center(a: Account, title: Int, type: Class<T>, rows: Boolean = true): T {
        // A member who finished sign-up (email verified, a headline): the main screen opens no email
        // check or profile form over the pages the test opens. The main screen of the member signed in
        // before closes, as it would on her sign-out, so that it opens nothing over this one's.
        a.profile.putAll(mapOf("emailVerified" to 1, "headline" to "Hello"))
        shown?.takeIf { it.get().application === RuntimeEnvironment.getApplication() }?.pause()?.stop()?.destroy()
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val main = Robolectric.buildActivity(MainActivity::class.java, StandIn.signIn(a)).setup().also { shown = it }.get()
        StandIn.tap(main.findViewById(com.ralrofen.common.R.id.navigation_app_center))
        var tab: TabAppCenter? = null
        StandIn.until { tab = main.supportFragmentManager.fragments.filterIsInstance<TabAppCenter>().firstOrNull { it.view != null }; tab != null }
        val titles = tab!!.requireView().findViewById<ViewGroup>(com.ralrofen.module_center.R.id.indicator_app_center)
        StandIn.tap((0 until titles.childCount).map { titles.getChildAt(it) }.first { it.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)?.text == main.getString(title) })
        var page: T? = null
        StandIn.until { page = tab!!.childFragmentManager.fragments.filterIsInstance(type).firstOrNull { it.javaClass == type } // (the Luxury page is an AllFragment too)
            (page?.view?.findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)?.adapter as? BaseQuickAdapter<*, *>)?.data?.isNotEmpty() == true || !rows && page?.view != null }
        if (!rows) StandIn.settle()
        return page!!
    }

    /** The page that [a]'s App Center moments open from the "+" menu's [item] (addMomentViewBtn or addPollView). */
    fun <T : Activity> add(a: Account, item: Int, page: Class<T>): T {
        val feed = center(a, com.ralrofen.common.R.string.moments_upper, AllFragment::class.java, rows = false)
        StandIn.tap(feed.requireView().findViewById(R.id.imgAddMoment))
        StandIn.tap(feed.requireActivity().findViewById(item))
        return StandIn.next(page)
    }

    /** The texts that [v] and the visible views in it show. */
    fun texts(v: View): List<String> = if (v.visibility != View.VISIBLE) emptyList() else ((v as? TextView)?.let { listOf(it.text.toString()) } ?: emptyList()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList())

    /** The row of the feed showing the moment [timelineId], scrolled into view. */
    fun row(feed: Fragment, timelineId: String): View {
        val list = feed.requireView().findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)
        val adapter = list.adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>
        val index = adapter.data.indexOfFirst { (it as com.ralrofen.common.data.entity.TimeLineEntity).timelineId == timelineId } + adapter.headerLayoutCount
        list.scrollToPosition(index)
        StandIn.until { list.findViewHolderForAdapterPosition(index) != null }
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }
}
