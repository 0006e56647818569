package com.ralrofen.message

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.router.goProfile
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.module_center.Center
import com.ralrofen.profile.R as P
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.profile.adapter.UserProfileBaseAdapter
import com.ralrofen.profile.adapter.UserProfilePhotosAdapter
import com.shizhefei.view.indicator.RecyclerIndicatorView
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

        // Bob's app: Ann's profile, its PRIVATE(1) tab tapped, shows her private photo open to him.
        MessageBackend.session(bob)
        goProfile(ann.id, from = "Message_Album")
        val rvProfile = StandIn.next(UserProfileActivity::class.java).findViewById<RecyclerView>(P.id.rvProfile)
        StandIn.until { (rvProfile.adapter as UserProfileBaseAdapter).userEntity?.userId == ann.id }
        val tabs = rvProfile.findViewById<RecyclerIndicatorView>(P.id.indicator_album_section)
        StandIn.until { tabs.getItemView(1) != null }
        StandIn.tap(tabs.getItemView(1)!!)
        val album = rvProfile.findViewById<RecyclerView>(P.id.rv_album_photos)
        StandIn.until { album.findViewHolderForAdapterPosition(0) != null }
        assertEquals(listOf(photo), (album.adapter as UserProfilePhotosAdapter).data.map { it.attachId })
        assertEquals(View.GONE, album.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(P.id.group_request_private_album_access).visibility)
    }
}
