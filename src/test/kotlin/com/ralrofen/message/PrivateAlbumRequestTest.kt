package com.ralrofen.message

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.message.activity.ChatActivity
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 29: a request in the chat to see my private album, refused on its card, is refused on the server. */
@RunWith(RobolectricTestRunner::class)
class PrivateAlbumRequestTest {
    @Test
    fun refusedRequestIsRefusedOnTheServer() {
        val server = MessageBackend.server
        val (ann, _) = MessageBackend.account("albumann")
        val (bob, _) = MessageBackend.account("albumbob")
        synchronized(server.lock) {
            server.deliver(bob, ann.id, null, mapOf("type" to "say", "type_id" to MessageTypeIdEnum.PRIVATE_ALBUM_REQUEST.value, "message" to "May I see your private photos?"))
        }
        MessageBackend.session(ann)
        val user = """{"userId":"${bob.id}","username":"albumbob","roomId":"${server.roomId(ann.id, bob.id)}","status":1}"""
        val intent = Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("chat_user_item_data_key", user)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        val rv = chat.findViewById<RecyclerView>(R.id.rv_list)
        @Suppress("UNCHECKED_CAST")
        val adapter = rv.adapter as BaseQuickAdapter<ChatMessageViewEntity, *>
        MessageBackend.waitFor { adapter.data.isNotEmpty() }

        val refuse = View(chat).apply { id = R.id.refused_access_private }
        adapter.getOnItemChildClickListener()!!.onItemChildClick(adapter, refuse, 0)
        MessageBackend.waitFor { (ann.id to bob.id) in server.messageRoutes.albumAccess }
        assertEquals(false, server.messageRoutes.albumAccess[ann.id to bob.id])
    }
}
