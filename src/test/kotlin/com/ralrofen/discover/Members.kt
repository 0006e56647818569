package com.ralrofen.discover

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.Account
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.contact.ui.like.ContactLikeMeFragment
import com.ralrofen.libs.BaseActivity
import com.ralrofen.message.all
import com.ralrofen.profile.activity.UserProfileActivity
import org.junit.After
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import start.StandIn
import start.tapRow

/** Members on the stand-in for the discover, contact, profile and notification tests. */
object Members {
    val server get() = StandIn.server

    /** A new member named [name] of [gender] (1 man, 2 woman) who seeks [seeking]. */
    fun add(name: String, gender: Long = 1, seeking: Long = 2): Account =
        StandIn.account("$name${server.nextId()}@example.org").also {
            synchronized(server.lock) { it.profile["username"] = name; it.profile["gender"] = gender; it.profile["matchGender"] = seeking }
        }

    /** Signs [a] in on the login screen. */
    fun signIn(a: Account): UserEntity {
        StandIn.signIn(a)
        return UserManager.instance.user!!
    }

    /** [fan] likes [me]; [me] signed in, the Contacts tab's Liked me page, a tap on [fan]'s row: the profile it opens. */
    fun profileOfFan(me: Account, fan: Account): UserProfileActivity {
        synchronized(server.lock) { server.likes[fan.id to me.id] = backend.now() }
        // The main screen once the sign-in has made [me] the app's member (another page may have started one before).
        StandIn.signIn(me); StandIn.until { UserManager.instance.user?.userId == me.id }
        val main = StandIn.main()
        StandIn.tap(main.findViewById(com.ralrofen.common.R.id.navigation_contacts))
        fun page() = main.supportFragmentManager.all().filterIsInstance<ContactLikeMeFragment>().firstOrNull { it.isResumed }
        StandIn.until { page()?.let { p -> rows(p).data.any { it.userId == fan.id } } == true }
        page()!!.requireView().findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list).tapRow(rows(page()!!).data.indexOfFirst { it.userId == fan.id })
        return StandIn.next(UserProfileActivity::class.java)
    }

    /** The album grid of the member's profile on [profile], once it shows a tile. */
    fun album(profile: android.app.Activity): RecyclerView {
        fun grid() = profile.findViewById<RecyclerView>(com.ralrofen.profile.R.id.rvProfile)?.findViewById<RecyclerView>(com.ralrofen.profile.R.id.rv_album_photos)
        StandIn.until { grid()?.findViewHolderForAdapterPosition(0) != null }
        return grid()!!
    }

    private val hosts = mutableListOf<ActivityController<HostActivity>>()

    /** [fragment] shown in a plain activity, as a page of the app shows it. */
    fun <T : Fragment> host(fragment: T): T {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().also { hosts.add(it) }.get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    /** Closes the pages [host] opened, so their calls still on the way end with them. */
    fun close() {
        hosts.forEach { it.pause().stop().destroy() }
        hosts.clear()
    }

    /** The list page's rows (BaseListFragment's rv_list). */
    @Suppress("UNCHECKED_CAST")
    fun rows(page: Fragment): BaseQuickAdapter<ListUserEntity, *> =
        page.requireView().findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list).adapter as BaseQuickAdapter<ListUserEntity, *>

    /** A tap on row [index] of [page], as the list hands it to its click listener. */
    fun tapRow(page: Fragment, index: Int) {
        val list = rows(page)
        val view = page.requireView().findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)
        list.getOnItemClickListener()!!.onItemClick(list, view, index)
    }
}

/** A page of the app with nothing of its own, to show a fragment in. */
class HostActivity : BaseActivity() {
    override fun getLayoutId() = 0
    override fun initView() {}
}

/** The set-up the discover, contact, profile and notification tests share: the stand-in started, the pages they hosted closed. */
abstract class MemberTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @After
    fun closePages() = Members.close()
}
