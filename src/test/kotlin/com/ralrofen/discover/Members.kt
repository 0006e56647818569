package com.ralrofen.discover

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.Account
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.utils.json.JsonUtil
import org.junit.After
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import start.StandIn

/** Members on the stand-in for the discover, contact, profile and notification tests. */
object Members {
    val server get() = StandIn.server

    /** A new member named [name] of [gender] (1 man, 2 woman) who seeks [seeking]. */
    fun add(name: String, gender: Long = 1, seeking: Long = 2): Account =
        StandIn.account("$name${server.nextId()}@example.org").also {
            synchronized(server.lock) { it.profile["username"] = name; it.profile["gender"] = gender; it.profile["matchGender"] = seeking }
        }

    /**
     * Signs [a] in as the sign part leaves the session (without its Firebase ids). The bundled type
     * lists are not in the build: the cache holds a list of each type, as the server would send.
     */
    fun signIn(a: Account): UserEntity {
        types()
        val (token, user) = synchronized(server.lock) { server.gson.toJson(server.grant(a)) to server.gson.toJson(server.userJson(a, a)) }
        session("accessToken", JsonUtil.fromJson(token, AccessToken::class.java))
        return JsonUtil.fromJson(user, UserEntity::class.java)!!.also { session("user", it) }
    }

    /** The option lists in the cache, the bundled type lists not being in the build. */
    fun types() {
        // No server list newer than these (another test may have left one).
        TypeConfig::class.java.getDeclaredField("serverTypeConfig").apply { isAccessible = true }.set(TypeConfig.instance, null)
        TypeConfig::class.java.declaredFields.filter { it.type == TypeEntityList::class.java }.forEach {
            it.isAccessible = true; it.set(TypeConfig.instance, TypeEntityList(data = mutableListOf(TypeEntity(1, "First"), TypeEntity(2, "Second"))))
        }
        TypeConfig.instance.typeGender = TypeEntityList(data = mutableListOf(TypeEntity(1, "Man"), TypeEntity(2, "Woman"), TypeEntity(4, "Couple")))
        TypeConfig.instance.typeOccupation = TypeEntityList(data = mutableListOf(TypeEntity(1, "Artist")))
    }

    private fun session(field: String, value: Any?) =
        UserManager::class.java.getDeclaredField(field).apply { isAccessible = true }.set(UserManager.instance, value)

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
