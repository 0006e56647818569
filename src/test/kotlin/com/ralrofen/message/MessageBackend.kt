package com.ralrofen.message

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.shizhefei.view.indicator.FixedIndicatorView
import org.robolectric.RuntimeEnvironment
import backend.Account
import backend.BackendServer
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.common.net.Host
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.main.activity.MainActivity
import com.ralrofen.message.activity.ChatActivity
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.fragment.ConversationAndUnreadMessageFragment
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import ok.WsManager
import ok.listener.WsStatusListener
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import start.StandIn
import start.tapRow
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The message tests' view of the one stand-in server of the run (the app's API clients keep the
 * first address they are built with).
 */
object MessageBackend {
    val server: BackendServer get() = start.StandIn.server

    /** A new account named [name] ([StandIn.account]'s) and a token for it. */
    fun account(name: String): Pair<Account, AccessToken> = synchronized(server.lock) {
        val a = StandIn.account("$name${server.nextId()}@example.com").apply { profile["username"] = name }
        a to AccessToken().apply { accessToken = server.grant(a)["access_token"] as String }
    }

    /** The other member's device: the app's socket, built after this, connects with [token]. */
    fun signIn(token: AccessToken) {
        UserManager.instance.accessToken = token
    }

    /** Signs [a] in on the login screen; [member] 1 is a bought plan. */
    fun session(a: Account, member: Int = 0): UserEntity {
        synchronized(server.lock) { a.profile["member"] = member }
        start.StandIn.signIn(a)
        return UserManager.instance.user!!
    }

    /**
     * Runs the main looper until [check] holds or ten seconds pass. Each round moves the clock a nanosecond: that draws a frame
     * that paused frames hold (VideoCallTest's, due at once), and with it the messages that wait behind it.
     */
    fun waitFor(check: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!check() && System.nanoTime() < end) {
            ShadowSystemClock.advanceBy(Duration.ofNanos(1))
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * [a] and [b] matched, [b]'s [hello] to [a] sent, and [b]'s device listening on a socket of [sockets]:
     * what [a] sends lands in the returned list.
     */
    fun matched(a: Account, b: Account, bToken: AccessToken, hello: String, sockets: MutableList<WsManager>): MutableList<CommonMessageResponseEntity> {
        synchronized(server.lock) {
            server.likes[a.id to b.id] = 1L; server.likes[b.id to a.id] = 1L
            server.deliver(b, a.id, null, mapOf("type" to "say", "message" to hello))
        }
        val heard = mutableListOf<CommonMessageResponseEntity>()
        signIn(bToken)
        val socket = WsManager.Builder().needReconnect(false).build().also { sockets.add(it) }
        socket.startConnect(); StandIn.until { socket.isWsConnected }
        socket.setWsStatusListener(object : WsStatusListener() {
            override fun <T> onMessage(text: String?, data: T) { (data as? CommonMessageResponseEntity)?.takeIf { it.fromUid == a.id }?.let { heard.add(it) } }
        })
        return heard
    }

    /** [a] signed in on the main screen, its Messages tab, the row of the conversation with [b]: the chat that it opens. */
    fun chat(a: Account, b: Account, sockets: MutableList<WsManager>): ChatActivity {
        val main = StandIn.main(a)
        StandIn.tap(main.findViewById(com.ralrofen.common.R.id.navigation_message))
        fun list() = main.supportFragmentManager.all().filterIsInstance<ConversationAndUnreadMessageFragment>().firstOrNull()?.view?.findViewById<RecyclerView>(R.id.rv_list)
        @Suppress("UNCHECKED_CAST")
        fun conversations() = (list()?.adapter as? BaseQuickAdapter<ChatUsersListEntity, *>)?.data.orEmpty()
        StandIn.until { conversations().any { it.userId == b.id } }
        list()!!.tapRow(conversations().indexOfFirst { it.userId == b.id })
        return StandIn.next(ChatActivity::class.java).also { sockets.add(WsManager.getDefault()!!); StandIn.until { WsManager.getDefault()!!.isWsConnected } }
    }
}

/**
 * [a] signed in, on the Messages tab (of [main], the main screen that [a]'s sign-in opens): its second tab is the chat
 * rooms' and opens the list of rooms, where the row whose title starts with [title] is picked; the page of [type] that it shows.
 */
fun <T : Fragment> MessageBackend.room(a: Account, title: Int, type: Class<T>, sockets: MutableList<WsManager>, main: MainActivity = StandIn.main(a)): T {
    val tab = StandIn.tab(main, com.ralrofen.main.R.id.navigation_message)
    waitFor { WsManager.getDefault()?.isWsConnected == true }
    sockets.add(WsManager.getDefault()!!)
    StandIn.tap(tab.requireView().findViewById<FixedIndicatorView>(R.id.chat_indicator).getItemView(1))
    fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: listOf())
    // The menu's rows drop a tap that comes within 500 ms of the clock's start (the app's click throttle): the member reads the menu first.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    StandIn.tap(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.all().first {
        it.hasOnClickListeners() && it.findViewById<TextView>(R.id.tv_title_name)?.text.toString().startsWith(main.getString(title), true)
    })
    waitFor { tab.childFragmentManager.all().any { type.isInstance(it) && it.isResumed } }
    return type.cast(tab.childFragmentManager.all().single { type.isInstance(it) && it.isResumed })
}

/** The messages of a chat room's list, a live row's from its frame. */
@Suppress("UNCHECKED_CAST")
fun RecyclerView.roomMessages() = (adapter as BaseQuickAdapter<ViewModelWithFlag, *>).data.map { it.item.message.ifEmpty { it.item.webSocketData?.message ?: "" } }

/** The row of a chat room's list that shows [message], once it is laid out. */
fun RecyclerView.roomRow(message: String): View? = findViewHolderForAdapterPosition(roomMessages().indexOf(message))?.itemView

/** Every fragment under this manager, the nested ones too. */
fun FragmentManager.all(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.all() }
