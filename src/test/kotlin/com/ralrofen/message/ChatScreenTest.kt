package com.ralrofen.message

import android.content.Intent
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.message.activity.ChatActivity
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.CommonMessageResponseEntity
import ok.WsManager
import ok.listener.WsStatusListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.StandIn

/** Job 26: the chat with a match shows the pair's history, and what is typed reaches the match. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val sockets = mutableListOf<WsManager>()

    @After
    fun close() = sockets.forEach { it.stopConnect() }

    @Test
    fun historyShowsAndATypedMessageReachesTheMatch() {
        val server = MessageBackend.server
        val (ann, annToken) = MessageBackend.account("chatann")
        val (bob, bobToken) = MessageBackend.account("chatbob")
        synchronized(server.lock) {
            server.likes[ann.id to bob.id] = 1L; server.likes[bob.id to ann.id] = 1L
            server.deliver(bob, ann.id, null, mapOf("type" to "say", "message" to "Hi Ann"))
        }
        val heard = mutableListOf<CommonMessageResponseEntity>()
        MessageBackend.signIn(bobToken)
        val bobSocket = WsManager.Builder().needReconnect(false).build().also { sockets.add(it) }
        bobSocket.startConnect(); MessageBackend.waitFor { bobSocket.isWsConnected }
        bobSocket.setWsStatusListener(object : WsStatusListener() {
            override fun <T> onMessage(text: String?, data: T) { (data as? CommonMessageResponseEntity)?.takeIf { it.type == "say" }?.let { heard.add(it) } }
        })

        MessageBackend.session(ann)
        val annSocket = WsManager.init("").also { it.startConnect(); sockets.add(it) }
        MessageBackend.waitFor { annSocket.isWsConnected }
        val user = """{"userId":"${bob.id}","username":"chatbob","roomId":"${server.roomId(ann.id, bob.id)}","status":1}"""
        val intent = Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("chat_user_item_data_key", user)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        @Suppress("UNCHECKED_CAST")
        val adapter = chat.findViewById<RecyclerView>(R.id.rv_list).adapter as BaseQuickAdapter<ChatMessageViewEntity, *>
        fun rows() = adapter.data.map { it.webSocketData?.message ?: it.message }
        MessageBackend.waitFor { rows().isNotEmpty() }
        assertEquals(listOf("Hi Ann"), rows())

        chat.findViewById<EditText>(R.id.etInput).setText("Hi Bob")
        StandIn.tap(chat.findViewById(R.id.btnSend))
        MessageBackend.waitFor { heard.isNotEmpty() && rows().size == 2 }
        assertEquals("Hi Bob", heard.single().message)
        assertEquals(ann.id, heard.single().fromUid)
        assertEquals(listOf("Hi Bob", "Hi Ann"), rows())
    }
}
