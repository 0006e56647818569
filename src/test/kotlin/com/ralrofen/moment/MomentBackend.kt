package com.ralrofen.moment

import android.app.Service
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import backend.Account
import backend.BackendServer
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.moment.ui.merge.AllFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.StandIn

/** The moment tests' view of the run's stand-in server, its members, and the screens that host the feed. */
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

    /** An activity holding the fragment that [path] routes to. */
    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = View.generateViewId() })
        }

        fun show(fragment: Fragment) {
            supportFragmentManager.beginTransaction().add((window.decorView.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0).id, fragment).commitNow()
        }
    }

    /** The moments tab as the App Center opens it (/moment/momentTab), and its list of all moments once loaded. */
    fun feed(): AllFragment {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        host.show(ARouter.getInstance().build("/moment/momentTab").navigation() as Fragment)
        var all: AllFragment? = null
        StandIn.until { all = find(host.supportFragmentManager); all?.view?.findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)?.adapter?.itemCount ?: 0 > 0 }
        return all!!
    }

    private fun find(fm: FragmentManager): AllFragment? =
        fm.fragments.firstNotNullOfOrNull { it as? AllFragment ?: find(it.childFragmentManager) }

    /** The row of the feed showing the moment [timelineId], scrolled into view. */
    fun row(feed: AllFragment, timelineId: String): View {
        val list = feed.requireView().findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)
        val adapter = list.adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>
        val index = adapter.data.indexOfFirst { (it as com.ralrofen.common.data.entity.TimeLineEntity).timelineId == timelineId } + adapter.headerLayoutCount
        list.scrollToPosition(index)
        StandIn.until { list.findViewHolderForAdapterPosition(index) != null }
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }
}
