package com.ralrofen.message

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Account
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.activity.photo.browser.PhotoBrowserActivity
import com.ralrofen.discover.Members
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.contact.R as C
import com.ralrofen.contact.ui.like.MyLikesFragment
import com.ralrofen.module_center.Center
import com.ralrofen.profile.R as P
import com.ralrofen.profile.adapter.UserProfileBaseAdapter
import com.ralrofen.profile.adapter.UserProfilePhotosAdapter
import com.shizhefei.view.indicator.RecyclerIndicatorView
import ok.WsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** A wink card offers to wink back, and its reply invites to a chat room; REQUEST ACCESS on a member's locked private album puts a request card in her chat; allowed there, the asker's app finds the album open. */
@RunWith(RobolectricTestRunner::class)
class PrivateAlbumRequestTest {
    private val sockets = mutableListOf<WsManager>()

    @After
    fun close() = sockets.forEach { it.stopConnect() }

    /** [bob] signed in, [ann]'s profile from his Liked me list, its PRIVATE tab tapped: the album grid, once its first tile shows. */
    private fun privateAlbum(bob: Account, ann: Account): RecyclerView {
        val profile = Members.profileOfFan(bob, ann)
        val rvProfile = profile.findViewById<RecyclerView>(P.id.rvProfile)
        StandIn.until { (rvProfile.adapter as UserProfileBaseAdapter).userEntity?.userId == ann.id }
        val tabs = rvProfile.findViewById<RecyclerIndicatorView>(P.id.indicator_album_section)
        StandIn.until { tabs.getItemView(1) != null }
        StandIn.tap(tabs.getItemView(1)!!)
        return Members.album(profile)
    }

    @Test
    fun aWinkCardOffersToWinkBack() {
        val (ann, _) = MessageBackend.account("winkann")
        val (bob, _) = MessageBackend.account("winkbob")
        synchronized(MessageBackend.server.lock) {
            MessageBackend.server.likes[bob.id to ann.id] = 1L
            val id = "topic_" + MessageBackend.server.nextId()
            MessageBackend.server.topics[id] = linkedMapOf("roomId" to id, "title" to "Book club", "ownerId" to ann.id, "userId" to ann.id, "status" to 1)
        }
        Center.photo(ann, 1)
        // Bob winks at Ann from his Contacts tab: MY LIKES, her row's wink button.
        val main = StandIn.main(bob)
        StandIn.tap(main.findViewById(com.ralrofen.common.R.id.navigation_contacts))
        val tabs = main.findViewById<CustomMasonRecyclerIndicatorView>(C.id.ivTop)
        StandIn.until { tabs.height > 0 && tabs.getItemView(1) != null }
        StandIn.tap(tabs.getItemView(1)!!)
        fun wink() = main.supportFragmentManager.all().filterIsInstance<MyLikesFragment>().firstOrNull()?.view?.findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)
            ?.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(C.id.ib_like)
        StandIn.until { wink()?.isShown == true }
        StandIn.tap(wink()!!)
        // Ann's chat shows his wink with REPLY, to wink back.
        val rv = MessageBackend.chat(ann, bob, sockets).findViewById<RecyclerView>(R.id.rv_list)
        fun reply() = rv.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.btn_conversation_reply)
        StandIn.until { reply()?.isShown == true }
        assertTrue(reply()!!.isShown)

        // Ann hosts a topic room; her REPLY's wink dialog, on its Basic wink tab, invites Bob to it ('Profile invite chatroom "BOOK CLUB"').
        StandIn.tap(reply()!!)
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById<CustomMasonRecyclerIndicatorView>(com.ralrofen.common.R.id.indicatorView).getItemView(2))
        fun invite() = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(com.ralrofen.common.R.id.rvList)
            ?.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(com.ralrofen.common.R.id.tvContent)
        StandIn.until { invite() != null }
        StandIn.tap(invite()!!)
        MessageBackend.waitFor { synchronized(MessageBackend.server.lock) { MessageBackend.server.winks.count { it["from"] == ann.id } == 1 } }
        // Bob's chat shows her invite with its room, and the link to join it.
        val invite = Center.row(MessageBackend.chat(bob, ann, sockets).findViewById(R.id.rv_list), "Hit to join!").findViewById<TextView>(R.id.tv_conversation)
        assertEquals("Invite join chat room \"Book club\" Hit to join!", invite.text.toString())
    }

    @Test
    fun allowedRequestOpensTheAlbumToTheAsker() {
        val server = MessageBackend.server
        val (ann, _) = MessageBackend.account("albumann")
        val (bob, _) = MessageBackend.account("albumbob")
        val photo = Center.photo(ann, 2)

        // Bob taps REQUEST ACCESS on her locked album: the tile says it is requested.
        val locked = privateAlbum(bob, ann)
        fun request() = locked.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(P.id.tv_request_private_access)
        StandIn.tap(request())
        StandIn.until { request().text.toString() == "Access requested" }
        assertEquals("Access requested", request().text.toString())

        // Ann's chat with Bob shows his request card; she allows it there.
        val rv = MessageBackend.chat(ann, bob, sockets).findViewById<RecyclerView>(R.id.rv_list)
        fun card() = rv.findViewHolderForAdapterPosition(0)?.itemView
        StandIn.until { card()?.findViewById<View>(R.id.allow_access_private) != null }
        StandIn.tap(card()!!.findViewById(R.id.allow_access_private))
        MessageBackend.waitFor { server.messageRoutes.albumAccess[ann.id to bob.id] == true }
        // Her open chat shows the card answered, without reopening: Manage access in place of Allow and Decline.
        fun answer() = card()?.findViewById<TextView>(R.id.allow_access_private)?.text?.toString()
        StandIn.until { answer() == rv.context.getString(R.string.msg_manage_access) }
        assertEquals(listOf(rv.context.getString(R.string.msg_manage_access), false), listOf(answer(), card()!!.findViewById<View>(R.id.refused_access_private).isShown))

        // Bob's app: her PRIVATE tab now shows her photo open to him.
        val album = privateAlbum(bob, ann)
        assertEquals(listOf(photo), (album.adapter as UserProfilePhotosAdapter).data.map { it.attachId })
        assertEquals(View.GONE, album.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(P.id.group_request_private_album_access).visibility)
        // Her photo, tapped, opens in the photo browser with the album's count.
        StandIn.tap(album.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(P.id.iv_profile_photo))
        val pager = StandIn.next(PhotoBrowserActivity::class.java).findViewById<ViewPager2>(com.ralrofen.common.R.id.viewPager)
        StandIn.until { pager.findViewById<TextView>(com.ralrofen.common.R.id.private_num) != null }
        assertEquals("1 private photo", pager.findViewById<TextView>(com.ralrofen.common.R.id.private_num).text.toString())
    }
}
