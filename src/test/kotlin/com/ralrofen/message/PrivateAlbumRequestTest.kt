package com.ralrofen.message

import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import ok.WsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 29: a request in the chat to see my private album, allowed on its card, is allowed on the server. */
@RunWith(RobolectricTestRunner::class)
class PrivateAlbumRequestTest {
    private val sockets = mutableListOf<WsManager>()

    @After
    fun close() = sockets.forEach { it.stopConnect() }

    @Test
    fun allowedRequestIsAllowedOnTheServer() {
        val server = MessageBackend.server
        val (ann, _) = MessageBackend.account("albumann")
        val (bob, _) = MessageBackend.account("albumbob")
        synchronized(server.lock) {
            server.deliver(bob, ann.id, null, mapOf("type" to "say", "type_id" to MessageTypeIdEnum.PRIVATE_ALBUM_REQUEST.value, "message" to "May I see your private photos?"))
        }
        val rv = MessageBackend.chat(ann, bob, sockets).findViewById<RecyclerView>(R.id.rv_list)
        StandIn.until { rv.findViewHolderForAdapterPosition(0) != null }

        StandIn.tap(rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.allow_access_private))
        MessageBackend.waitFor { (ann.id to bob.id) in server.messageRoutes.albumAccess }
        assertEquals(true, server.messageRoutes.albumAccess[ann.id to bob.id])
    }
}
