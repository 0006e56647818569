/*
 * Starts CoinsActivity for a member whose backend account holds 120 coins, checks the count it
 * shows and that its spent-record link starts CoinsSpentRecordActivity. The second test builds
 * that activity from the started intent and recreates it.
 */
package com.ralrofen.user

import android.widget.TextView
import com.ralrofen.user.activity.CoinsActivity
import com.ralrofen.user.activity.CoinsSpentRecordActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** The wallet shows the member's coins and leads to what they were spent on. */
@RunWith(RobolectricTestRunner::class)
class CoinsTest {
    @Test
    fun showsTheCoinsAndTheSpentRecord() {
        UserBackend.signIn("hana", "coins" to 120)
        val page = Robolectric.buildActivity(CoinsActivity::class.java).setup().get()
        assertEquals("120", page.findViewById<TextView>(R.id.tvCoinsCount).text.toString())
        StandIn.tap(page.findViewById(R.id.tvSpentRecord))
        StandIn.started(CoinsSpentRecordActivity::class.java)
    }

    @Test
    fun theSpentRecordShowsOneListAfterARotation() {
        UserBackend.signIn("hana", "coins" to 120)
        val page = Robolectric.buildActivity(CoinsActivity::class.java).setup().get()
        StandIn.tap(page.findViewById(R.id.tvSpentRecord))
        val record = Robolectric.buildActivity(CoinsSpentRecordActivity::class.java, StandIn.started(CoinsSpentRecordActivity::class.java)).setup()
        // The phone is turned: the page is made again from its saved state.
        val turned = record.recreate().get()
        // Exactly one CoinsSpentRecordFragment must remain after recreation, so the restored
        // fragment is not joined by a second copy added again.
        assertEquals(1, turned.supportFragmentManager.fragments.count { it is com.ralrofen.user.fragment.CoinsSpentRecordFragment })
    }
}
