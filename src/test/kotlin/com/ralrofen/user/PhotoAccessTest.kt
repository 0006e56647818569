package com.ralrofen.user

import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.ManagePhotoUserEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.user.activity.ManagePhotoAccessActivity
import com.ralrofen.user.activity.RequestPublicPhotoActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Jobs 79 and 80: who sees my private album, and members' requests that I post public photos. */
@RunWith(RobolectricTestRunner::class)
class PhotoAccessTest {
    private val server get() = UserBackend.server

    private fun rows(list: RecyclerView, n: Int): BaseQuickAdapter<ManagePhotoUserEntity, *> {
        val adapter = list.adapter as BaseQuickAdapter<ManagePhotoUserEntity, *>
        StandIn.until { adapter.data.size == n }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        return adapter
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
        StandIn.tap(list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.ivMore))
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
        val me = UserBackend.signIn("vic")
        val friend = UserBackend.signIn("wes")
        ApiService.api.inviteUserPostPhoto(me.id).blockingFirst()
        UserBackend.use(me)
        ARouter.getInstance().build("/user/RequestPublicPhoto").navigation()
        val list = StandIn.next(RequestPublicPhotoActivity::class.java).findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)
        val adapter = rows(list, 1)
        assertEquals(1, adapter.data[0].isNew)
        // A tap opens the asker's profile and marks the request read.
        StandIn.tap(list.findViewHolderForAdapterPosition(1)!!.itemView)
        assertEquals(friend.id, StandIn.started(UserProfileActivity::class.java).getStringExtra("profile_user_id"))
        StandIn.until { ApiService.api.getRequestPublicPhotos(1).blockingFirst().data!![0].isNew == 0 }
        StandIn.tap(list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.ivDelete))
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.btn_right))
        StandIn.until { adapter.data.isEmpty() }
        assertEquals(0, ApiService.api.getRequestPublicPhotos(1).blockingFirst().data!!.size)
    }
}
