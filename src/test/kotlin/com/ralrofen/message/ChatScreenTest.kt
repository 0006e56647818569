/*
 * Robolectric test of the chat with a match. MessageBackend.matched records a mutual like,
 * delivers Bob's hello and gives Bob a listening socket. MessageBackend.chat then opens that chat
 * from Ann's Messages tab, and the test checks the history shown and what reaches Bob after Ann
 * sends.
 */
package com.ralrofen.message

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.message.entity.ChatMessageViewEntity
import ok.WsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** The chat with a match shows the pair's history, and what is typed reaches the match. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val sockets = mutableListOf<WsManager>()

    @After
    fun close() = sockets.forEach { it.stopConnect() }

    @Test
    fun historyShowsAndATypedMessageReachesTheMatch() {
        val (ann, _) = MessageBackend.account("chatann")
        val (bob, bobToken) = MessageBackend.account("chatbob")
        // heard only collects frames whose fromUid is Ann's, so Bob's own hello never lands in it.
        val heard = MessageBackend.matched(ann, bob, bobToken, "Hi Ann", sockets)
        val chat = MessageBackend.chat(ann, bob, sockets)
        @Suppress("UNCHECKED_CAST")
        val adapter = chat.findViewById<RecyclerView>(R.id.rv_list).adapter as BaseQuickAdapter<ChatMessageViewEntity, *>
        // A row's text comes from webSocketData when it is present; otherwise the row's own
        // message is used.
        fun rows() = adapter.data.map { it.webSocketData?.message ?: it.message }
        MessageBackend.waitFor { rows().isNotEmpty() }
        assertEquals(listOf("Hi Ann"), rows())

        chat.findViewById<EditText>(R.id.etInput).setText("Hi Bob")
        StandIn.tap(chat.findViewById(R.id.btnSend))
        // The test waits until Bob has heard the message and the list has grown to two rows.
        MessageBackend.waitFor { heard.isNotEmpty() && rows().size == 2 }
        assertEquals("Hi Bob", heard.single().message)
        assertEquals(ann.id, heard.single().fromUid)
        // The newest message comes first, so Ann's reply sits above Bob's hello.
        assertEquals(listOf("Hi Bob", "Hi Ann"), rows())
    }
}
