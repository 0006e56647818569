package com.ralrofen.user

import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.user.activity.ManagePhotoActivity
import com.ralrofen.user.adapter.ManagePhotoAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** The member reorders the public album and uploads a photo picked in the gallery; it comes back from the server. */
@RunWith(RobolectricTestRunner::class)
class ManagePhotoTest {
    @Test
    fun reordersAndUploads() {
        val me = StandIn.account("pia${StandIn.server.nextId()}@example.org")
        val (a, b) = UserBackend.photos(me, 2)
        StandIn.signIn(me)
        ARouter.getInstance().build("/user/managePhoto").navigation()
        val page = StandIn.next(ManagePhotoActivity::class.java)
        StandIn.until { page.findViewById<RecyclerView>(R.id.rv_photos)?.adapter != null }
        val grid = page.findViewById<RecyclerView>(R.id.rv_photos)
        val adapter = grid.adapter as ManagePhotoAdapter
        assertEquals(3, adapter.itemCount)
        // A drag of the first photo onto the second, as the touch helper reports it.
        adapter.onItemMove(0, 1); adapter.onClearView()
        StandIn.until { me.photos.first()["attachId"] == b }
        assertEquals(listOf(b, a), me.photos.map { it["attachId"] })

        grid.measure(0, 0); grid.layout(0, 0, 1080, 1920)
        UserBackend.uploadOne(grid.findViewHolderForAdapterPosition(2)!!.itemView)
        StandIn.until { adapter.dataList.size == 3 }
        assertEquals(3, me.photos.size)
        assertEquals(me.photos.last()["attachId"], adapter.dataList[2].attachId)
    }
}
