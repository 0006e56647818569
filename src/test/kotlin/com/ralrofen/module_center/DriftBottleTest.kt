/*
 * Walks a drift bottle from one member to another against the server held by Center. ada posts a
 * bottle through ApiService; then bea signs in, finds it on the beach, opens it in a dialog and
 * goes on to the reply page and its settings. After each step the test checks bea's picked record
 * on the server. Deleting the conversation finishes the settings page, and a freshly opened bottle
 * page then shows her own list empty. Each read of server state is taken under Center.server.lock,
 * so it does not race the server's own updates.
 */
package com.ralrofen.module_center

import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.center
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.widget.RightCheckItem
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.discover.MemberTest
import com.ralrofen.module_center.bottle.DriftBottleActivity
import com.ralrofen.module_center.bottle.DriftBottleReplyActivity
import com.ralrofen.module_center.bottle.DriftBottleReplySettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StandIn
import java.time.Duration

/**
 * Drift bottle: another member's bottle washes up on a new member's beach; she picks it there, and in its reply settings
 * goes anonymous and deletes it; her "My bottles" then shows the empty sheet, which she closes.
 */
@RunWith(RobolectricTestRunner::class)
class DriftBottleTest : MemberTest() {
    @Test
    fun aBeachBottleIsPickedThenDeletedFromMyBottles() {
        Center.signIn("ada")
        // blockingFirst waits for the post's answer, so the bottle exists before bea signs in and
        // the beach count loads.
        ApiService.api.postBottle("Anyone on the beach?", 0, null).blockingFirst()
        val bea = Center.signIn("bea")
        val page = Center.open(31, DriftBottleActivity::class.java)
        val beach = page.findViewById<TextView>(R.id.newBeachTips)
        StandIn.until { beach.isShown }
        // The regex accepts both "1 bottle" and "N bottles", since the count depends on how many
        // bottles are on the beach.
        assertTrue(Regex("\\d+ bottles? washed ashore on the beach.").matches(beach.text))

        StandIn.tap(beach)
        // Each check first advances the main looper by 500 ms so delayed work can run; the safe
        // calls cover the case of no dialog or no content view yet.
        StandIn.until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.content)?.text == "Anyone on the beach?" }
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(R.id.replay))
        val reply = StandIn.next(DriftBottleReplyActivity::class.java)
        StandIn.until { reply.findViewById<View>(R.id.more).isEnabled }
        StandIn.tap(reply.findViewById(R.id.more))
        val settings = StandIn.next(DriftBottleReplySettingActivity::class.java)
        // single() fails the test unless bea has exactly one picked record, which ties the later
        // checks to the bottle she picked.
        val talk = synchronized(Center.server.lock) { Center.server.center.picked.values.single { it["receiver_id"] == bea.id } }
        val anonymous = settings.findViewById<RightCheckItem>(R.id.anonymous)
        StandIn.tap(anonymous)
        StandIn.until { anonymous.isChecked }
        // The server keeps the flag as the string "1", so the check compares that text and not a
        // Boolean.
        assertEquals("1", synchronized(Center.server.lock) { talk["receiver_anonymous"] })

        StandIn.tap(settings.findViewById(R.id.delete))
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.btn_right))
        // The right button confirms the delete, and the settings page finishing is the sign that
        // it went through.
        StandIn.until { settings.isFinishing }
        assertTrue(settings.isFinishing)

        val again = Center.open(31, DriftBottleActivity::class.java)
        StandIn.tap(again.findViewById(R.id.bottleMine))
        StandIn.until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog()
        // The sheet's list is found by type, walking its decor view; first() fails if the sheet
        // holds none.
        val list = Center.views(sheet.window!!.decorView).filterIsInstance<DataLoadingView>().first()
        StandIn.until { list.currentState == DataLoadingView.TYPE_EMPTY }
        // Cancel is found by its label text; the sheet must be closed as soon as the tap returns.
        StandIn.tap(Boards.labelled(sheet.window!!.decorView, again.getString(com.ralrofen.common.R.string.label_cancel))!!)
        assertFalse(sheet.isShowing)
    }
}
