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
import start.StandIn

/** Job 93: the boost history lists the member's boost with the rank it reached. */
@RunWith(RobolectricTestRunner::class)
class BoostRecordTest {
    @Test
    fun listsTheBoostWithItsRank() {
        val account = UserBackend.signIn("bo")
        synchronized(UserBackend.server.lock) { UserBackend.server.boosts[account.id] = backend.now() - 60 }
        ARouter.getInstance().build("/user/boostRecord").withInt("boost_record_profile_id", account.id.toInt())
            .withString("boost_record_user_name", "bo").navigation()
        val page = StandIn.next(BoostRecordActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.rv_list)
        StandIn.until { (list.adapter as BaseQuickAdapter<*, *>).data.size == 1 && list.findViewHolderForAdapterPosition(0) != null }
        // The list's holder takes the page below the member's picture, and the row shows in it.
        val holder = page.findViewById<View>(R.id.boost_record_fragment)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue(holder.isShown && holder.height > 0 && row.height > 0 && row.getGlobalVisibleRect(android.graphics.Rect()))
        assertEquals("#1", row.findViewById<TextView>(R.id.tvBoostRecordStatus).text.toString())
    }
}
