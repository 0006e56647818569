package com.ralrofen.user

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.user.activity.BoostRecordActivity
import org.junit.Assert.assertEquals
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
        ARouter.getInstance().build("/user/boostRecord").navigation()
        val page = StandIn.next(BoostRecordActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.rv_list)
        StandIn.until { list.adapter?.itemCount == 1 }
        list.measure(0, 0); list.layout(0, 0, 1080, 2000)
        assertEquals("#1", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvBoostRecordStatus).text.toString())
    }
}
