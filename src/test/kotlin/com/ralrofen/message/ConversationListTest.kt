package com.ralrofen.message

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.message.activity.ChatActivity
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.fragment.ConversationAndUnreadMessageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 25: the Messages tab lists the people I talk with and their last message; a tap opens that chat. */
@RunWith(RobolectricTestRunner::class)
class ConversationListTest {
    @Test
    fun conversationShowsTheLastMessageAndOpensTheChat() {
        val server = MessageBackend.server
        val (ann, _) = MessageBackend.account("listann")
        val (bob, _) = MessageBackend.account("listbob")
        synchronized(server.lock) { server.deliver(bob, ann.id, null, mapOf("type" to "say", "message" to "See you at eight")) }
        MessageBackend.session(ann)
        val tab = StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_message)
        fun pages(f: Fragment): List<Fragment> = f.childFragmentManager.fragments.flatMap { listOf(it) + pages(it) }
        StandIn.until { pages(tab).any { it is ConversationAndUnreadMessageFragment && it.view != null } }
        val rv = pages(tab).first { it is ConversationAndUnreadMessageFragment }.requireView().findViewById<RecyclerView>(R.id.rv_list)
        @Suppress("UNCHECKED_CAST")
        val adapter = rv.adapter as BaseQuickAdapter<ChatUsersListEntity, *>
        MessageBackend.waitFor { adapter.data.any { it.userId == bob.id } }
        val row = adapter.data.first { it.userId == bob.id }
        assertEquals("See you at eight", row.lastMessage)

        adapter.getOnItemClickListener()!!.onItemClick(adapter, rv, adapter.data.indexOf(row))
        val chat = StandIn.started(ChatActivity::class.java)
        assertTrue(chat.getStringExtra("chat_user_item_data_key")!!.contains(bob.id))
    }
}
