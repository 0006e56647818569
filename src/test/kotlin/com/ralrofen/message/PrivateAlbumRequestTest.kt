package com.ralrofen.message

import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.router.goProfile
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.module_center.Center
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.profile.adapter.UserProfileBaseAdapter
import ok.WsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 29: a request in the chat to see my private album, allowed on its card, is allowed on the server, and the asker's app then finds the album open. */
@RunWith(RobolectricTestRunner::class)
class PrivateAlbumRequestTest {
    private val sockets = mutableListOf<WsManager>()

    @After
    fun close() = sockets.forEach { it.stopConnect() }

    @Test
    fun allowedRequestOpensTheAlbumToTheAsker() {
        val server = MessageBackend.server
        val (ann, _) = MessageBackend.account("albumann")
        val (bob, _) = MessageBackend.account("albumbob")
        val photo = Center.photo(ann, 2)
        synchronized(server.lock) {
            server.deliver(bob, ann.id, null, mapOf("type" to "say", "type_id" to MessageTypeIdEnum.PRIVATE_ALBUM_REQUEST.value, "message" to "May I see your private photos?"))
        }
        val rv = MessageBackend.chat(ann, bob, sockets).findViewById<RecyclerView>(R.id.rv_list)
        StandIn.until { rv.findViewHolderForAdapterPosition(0) != null }

        StandIn.tap(rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.allow_access_private))
        MessageBackend.waitFor { (ann.id to bob.id) in server.messageRoutes.albumAccess }
        assertEquals(true, server.messageRoutes.albumAccess[ann.id to bob.id])

        // Bob's app: Ann's profile holds her private album, open to him.
        MessageBackend.session(bob)
        goProfile(ann.id, from = "Message_Album")
        val profile = StandIn.next(UserProfileActivity::class.java).findViewById<RecyclerView>(com.ralrofen.profile.R.id.rvProfile).adapter as UserProfileBaseAdapter
        StandIn.until { profile.userEntity?.userId == ann.id }
        assertEquals(1, profile.userEntity!!.privateAlbumStatus)
        assertEquals(listOf(photo), profile.userEntity!!.privateAlbum.map { it.attachId })
    }
}
