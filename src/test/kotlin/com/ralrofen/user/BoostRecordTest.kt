package com.ralrofen.user

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.user.activity.BoostRecordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** The boost history lists each of the member's boosts, newest first, with the rank each reached that day. */
@RunWith(RobolectricTestRunner::class)
class BoostRecordTest {
    private fun open(): BoostRecordActivity {
        ARouter.getInstance().build("/user/boostRecord").withString("boost_record_user_name", "Lena").navigation()
        return StandIn.next(BoostRecordActivity::class.java)
    }

    private fun RecyclerView.text(row: Int, id: Int) = findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(id).text.toString()

    @Test
    fun listsEachBoostNewestFirst() {
        // Lena, a member the stand-in holds, boosted the two days before; she boosts again today through the page.
        val lena = synchronized(UserBackend.server.lock) { UserBackend.server.accounts.values.single { it.email == "lena@example.net" } }
        StandIn.main(lena)
        val first = open()
        StandIn.until { first.findViewById<View>(R.id.boostNow).isShown }
        // The member has no photo: the page asks first, and boosting anyway boosts and closes it.
        StandIn.tap(first.findViewById(R.id.boostNow))
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tvBoost))
        StandIn.until { first.isFinishing }

        val page = open()
        val list = page.findViewById<RecyclerView>(R.id.rv_list)
        StandIn.until { (list.adapter as BaseQuickAdapter<*, *>).data.size == 3 && list.findViewHolderForAdapterPosition(2) != null }
        // The list's holder takes the page below the member's picture, and the rows show in it.
        val holder = page.findViewById<View>(R.id.boost_record_fragment)
        val row = list.findViewHolderForAdapterPosition(2)!!.itemView
        assertTrue(holder.isShown && holder.height > 0 && row.height > 0 && row.getGlobalVisibleRect(android.graphics.Rect()))
        fun day(ago: Int) = java.time.Instant.ofEpochSecond(backend.now() - ago * 86400L).toString().take(10)
        assertEquals(listOf(day(0), day(1), day(2)), (0..2).map { list.text(it, R.id.tvBoostRecordTime) })
        assertEquals("#1", list.text(1, R.id.tvBoostRecordStatus))
    }
}
