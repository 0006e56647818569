package com.ralrofen.user

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.ManagePhotoUserEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.discover.Members
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.profile.adapter.UserProfilePhotosAdapter
import com.ralrofen.user.activity.ManagePhotoAccessActivity
import com.ralrofen.user.activity.RequestPublicPhotoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Who sees my private album, and members' requests that I post public photos (the "Remind photo" tile on my profile). */
@RunWith(RobolectricTestRunner::class)
class PhotoAccessTest {
    private val server get() = UserBackend.server

    private fun rows(list: RecyclerView, n: Int): BaseQuickAdapter<ManagePhotoUserEntity, *> {
        val adapter = list.adapter as BaseQuickAdapter<ManagePhotoUserEntity, *>
        StandIn.until { adapter.data.size == n }
        return adapter
    }

    /** The first row under the list's header, laid out. */
    private fun first(list: RecyclerView): View {
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(1)!!.itemView
    }

    @Test
    fun unsharesMyPrivateAlbum() {
        val friend = StandIn.account("fay${server.nextId()}@example.org")
        val me = UserBackend.signIn("uma")
        ApiService.api.actionPrivateAlbum(friend.id).blockingFirst()
        ARouter.getInstance().build("/user/ManagePhotoAccess").navigation()
        val list = StandIn.next(ManagePhotoAccessActivity::class.java).findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)
        val adapter = rows(list, 1)
        assertEquals(friend.id, adapter.data[0].userId)
        // The row's more menu: unshare, then yes.
        StandIn.tap(first(list).findViewById(R.id.ivMore))
        val menu = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(com.ralrofen.common.R.id.recycler)
        menu.measure(0, 0); menu.layout(0, 0, 1080, 1920)
        // The sheet lays its rows out again as time passes, so its row is tapped at once.
        menu.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.btn_left))
        StandIn.until { adapter.data.isEmpty() }
        assertEquals(false, server.messageRoutes.albumAccess[me.id to friend.id])
    }

    @Test
    fun readsAndDeletesARequestForPublicPhotos() {
        val me = UserBackend.account("vic")
        val friend = UserBackend.account("wes")
        val photo = UserBackend.photos(me, 1).single()
        // Wes opens my profile from his Liked me list: its grid shows my photo and the "Remind photo" tile, which he taps.
        val grid = Members.album(Members.profileOfFan(friend, me))
        assertEquals(listOf(photo, ""), (grid.adapter as UserProfilePhotosAdapter).data.map { it.attachId })
        grid.scrollToPosition(1)
        StandIn.until { grid.findViewHolderForAdapterPosition(1) != null }
        fun remind(g: RecyclerView = grid) = g.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(com.ralrofen.profile.R.id.photo_request)
        StandIn.tap(remind())
        StandIn.until { remind().text.toString() == "Reminded" }
        // Wes opens my profile again; its tile still reads reminded.
        val again = Members.album(Members.profileOfFan(friend, me))
        again.scrollToPosition(1)
        StandIn.until { again.findViewHolderForAdapterPosition(1) != null }
        assertEquals("Reminded", remind(again).text.toString())
        UserBackend.use(me)
        ARouter.getInstance().build("/user/RequestPublicPhoto").navigation()
        val list = StandIn.next(RequestPublicPhotoActivity::class.java).findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)
        val adapter = rows(list, 1)
        assertEquals(1, adapter.data[0].isNew)
        // The page itself lays the list out with its row on show.
        StandIn.until { list.findViewHolderForAdapterPosition(1)?.itemView?.isShown == true }
        assertTrue(list.height > 0 && list.findViewHolderForAdapterPosition(1)!!.itemView.height > 0)
        // A tap opens the asker's profile and marks the request read.
        StandIn.tap(first(list))
        assertEquals(friend.id, StandIn.started(UserProfileActivity::class.java).getStringExtra("profile_user_id"))
        StandIn.until { ApiService.api.getRequestPublicPhotos(1).blockingFirst().data!![0].isNew == 0 }
        StandIn.tap(first(list).findViewById(R.id.ivDelete))
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.btn_right))
        StandIn.until { adapter.data.isEmpty() }
        assertEquals(0, ApiService.api.getRequestPublicPhotos(1).blockingFirst().data!!.size)
    }
}
