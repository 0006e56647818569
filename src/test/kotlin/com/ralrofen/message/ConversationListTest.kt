package com.ralrofen.message

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.message.activity.ChatActivity
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.fragment.ConversationAndUnreadMessageFragment
import com.ralrofen.setting.SettingBackend
import ok.WsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn
import start.tapRow

/**
 * The Messages tab lists the people I talk with and their last message, and takes the messages that come
 * while it is open (a new sender's row, a listed one's last message and unread count); a tap opens that chat. The next
 * member to sign in on the device lists only his own conversations.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationListTest {
    private val sockets = mutableListOf<WsManager>()

    @After
    fun close() = sockets.forEach { it.stopConnect() }

    @Test
    fun conversationShowsTheLastMessageAndOpensTheChat() {
        val server = MessageBackend.server
        val (ann, _) = MessageBackend.account("listann")
        val (bob, _) = MessageBackend.account("listbob")
        synchronized(server.lock) { server.deliver(bob, ann.id, null, mapOf("type" to "say", "message" to "See you at eight")) }
        MessageBackend.session(ann)
        val tab = StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_message)
        fun pages(f: Fragment): List<Fragment> = f.childFragmentManager.fragments.flatMap { listOf(it) + pages(it) }
        fun list(tab: Fragment) = pages(tab).firstOrNull { it is ConversationAndUnreadMessageFragment }?.view?.findViewById<RecyclerView>(R.id.rv_list)
        StandIn.until { list(tab) != null }
        val rv = list(tab)!!
        @Suppress("UNCHECKED_CAST")
        val adapter = rv.adapter as BaseQuickAdapter<ChatUsersListEntity, *>
        MessageBackend.waitFor { adapter.data.any { it.userId == bob.id } }
        val row = adapter.data.first { it.userId == bob.id }
        assertEquals("See you at eight", row.lastMessage)

        // Carol writes while the tab is open: her row comes with the text, her second message updates it.
        MessageBackend.waitFor { WsManager.getDefault()?.isWsConnected == true }
        sockets.add(WsManager.getDefault()!!)
        val (carol, _) = MessageBackend.account("listcarol")
        fun carolRow(id: Int) = adapter.data.indexOfFirst { it.userId == carol.id }.takeIf { it >= 0 }
            ?.let { rv.scrollToPosition(it); rv.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(id)?.text?.toString() }
        synchronized(server.lock) { server.deliver(carol, ann.id, null, mapOf("type" to "say", "message" to "Are you around?")) }
        StandIn.until { carolRow(R.id.tvLastMessage) == "Are you around?" }
        assertEquals(listOf("Are you around?", "1"), listOf(carolRow(R.id.tvLastMessage), carolRow(R.id.tvUnreadMessage)))
        assertEquals("listcarol", carolRow(R.id.tvUserName))
        synchronized(server.lock) { server.deliver(carol, ann.id, null, mapOf("type" to "say", "message" to "Coffee tomorrow?")) }
        StandIn.until { carolRow(R.id.tvLastMessage) == "Coffee tomorrow?" }
        assertEquals(listOf("Coffee tomorrow?", "2"), listOf(carolRow(R.id.tvLastMessage), carolRow(R.id.tvUnreadMessage)))

        adapter.getOnItemClickListener()!!.onItemClick(adapter, rv, adapter.data.indexOfFirst { it.userId == bob.id })
        val chat = StandIn.started(ChatActivity::class.java)
        assertTrue(chat.getStringExtra("chat_user_item_data_key")!!.contains(bob.id))

        // What Carol writes while her chat is open is read there; back on the list, her row shows no unread count.
        rv.tapRow(adapter.data.indexOfFirst { it.userId == carol.id })
        val chatRows = StandIn.next(ChatActivity::class.java).findViewById<RecyclerView>(R.id.rv_list)
        synchronized(server.lock) { server.deliver(carol, ann.id, null, mapOf("type" to "say", "message" to "Still there?")) }
        fun newest() = chatRows.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.tv_conversation)?.text?.toString()
        StandIn.until { newest() == "Still there?" && carolRow(R.id.tvLastMessage) == "Still there?" }
        assertEquals("Still there?", newest())
        StandIn.tap(chatRows.rootView.findViewById(R.id.back))
        fun carolUnread() = adapter.data.indexOfFirst { it.userId == carol.id }.let { rv.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<View>(R.id.tvUnreadMessage)?.visibility }
        StandIn.until { carolUnread() == View.GONE }
        assertEquals(View.GONE, carolUnread())

        // Ann signs out in the settings; Bob, signing in next on the welcome screen it opens, finds only his own conversation.
        StandIn.signIn(bob, SettingBackend.signOut())
        val bobs = StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_message)
        @Suppress("UNCHECKED_CAST")
        fun bobsRows() = (list(bobs)?.adapter as BaseQuickAdapter<ChatUsersListEntity, *>?)?.data.orEmpty().map { it.userId }
        StandIn.until { ann.id in bobsRows() }
        assertEquals(listOf(ann.id), bobsRows())
    }
}
