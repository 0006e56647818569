package com.ralrofen.message

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.message.activity.ChatActivity
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.fragment.ConversationAndUnreadMessageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 25: the Messages tab lists the people I talk with and their last message; a tap opens that chat. */
@RunWith(RobolectricTestRunner::class)
class ConversationListTest {
    @Test
    fun conversationShowsTheLastMessageAndOpensTheChat() {
        val server = MessageBackend.server
        val (ann, annToken) = MessageBackend.account("listann")
        val (bob, _) = MessageBackend.account("listbob")
        synchronized(server.lock) { server.deliver(bob, ann.id, null, mapOf("type" to "say", "message" to "See you at eight")) }
        MessageBackend.session(ann, annToken)
        StandIn.routes()
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val list = ConversationAndUnreadMessageFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, list).commitNow()
        val rv = list.view!!.findViewById<RecyclerView>(R.id.rv_list)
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
