/*
 * Tests the fund application screen for a verified member whose application has status 2, which
 * the screen shows with the refusal tip. The fund record is seeded into the server's boards under
 * its lock, and the screen is opened through Center.open. The test then drives both a step editor
 * and the resubmit button. Server state is read back under the same lock, because the server's
 * handlers update the very map object the test holds.
 */
package com.ralrofen.module_center

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import backend.boards
import com.ralrofen.discover.MemberTest
import com.ralrofen.module_center.angle_fund.AngleFundActivity
import com.ralrofen.module_center.angle_fund.FundMarketAnalysisActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** A verified member whose fund application was turned down redoes its last step and resubmits it. */
@RunWith(RobolectricTestRunner::class)
class AngelFundTest : MemberTest() {
    @Test
    fun savesAStepAndResubmits() {
        val me = Center.signIn("fay")
        // The seeded map is kept as fund, so the test can watch the same entry the server later
        // writes competitive_advantage and status into.
        val fund = synchronized(Boards.server.lock) {
            me.profile["verified"] = 1
            linkedMapOf<String, Any?>("fund_id" to "f1", "status" to 2, "url" to linkedMapOf<String, String>(), "category" to "Apps", "company_name" to "Fay Labs",
                "progress_status" to "Prototype").also { Boards.server.boards.funds[me.id] = it }
        }
        val page = Center.open(58, AngleFundActivity::class.java)
        // The test waits for isSelected, which shows the screen has applied the loaded record,
        // before it taps the step.
        StandIn.until { page.findViewById<android.view.View>(R.id.clProgressThree).isSelected }
        StandIn.tap(page.findViewById(R.id.clProgressThree))
        val step = StandIn.next(FundMarketAnalysisActivity::class.java)
        step.findViewById<EditText>(R.id.etWhyPickIdea).setText("Because nobody serves small towns.")
        step.findViewById<EditText>(R.id.etWhoCompetitors).setText("Two big city apps.")
        step.findViewById<EditText>(R.id.etHowMakeMoney).setText("A small monthly fee.")
        // The save button is found by its label text rather than by an id.
        StandIn.tap(Boards.labelled(step.window.decorView, step.getString(com.ralrofen.common.R.string.label_save_down))!!)
        // The etWhoCompetitors text is what must land in competitive_advantage, so this checks
        // which field maps where, not just that a save happened.
        StandIn.until { synchronized(Boards.server.lock) { fund["competitive_advantage"] } != null }
        assertEquals("Two big city apps.", synchronized(Boards.server.lock) { fund["competitive_advantage"] })

        // Every step is done and the last answer was a refusal: the page offers the resubmission.
        StandIn.until { page.findViewById<View>(R.id.btnSubmit).visibility == View.VISIBLE }
        StandIn.tap(page.findViewById(R.id.btnSubmit))
        // Resubmitting moves the stored status from 2 to 0. The page then hides the button and
        // shows the pending icon.
        StandIn.until { synchronized(Boards.server.lock) { fund["status"] } == 0 }
        assertEquals(0, synchronized(Boards.server.lock) { fund["status"] })
        StandIn.until { page.findViewById<View>(R.id.btnSubmit).visibility == View.GONE }
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.ivPending).visibility)
    }

    @Test
    fun aResubmittedApplicationNoLongerShowsTheRefusalIcon() {
        val me = Center.signIn("gil")
        synchronized(Boards.server.lock) {
            me.profile["verified"] = 1
            Boards.server.boards.funds[me.id] = linkedMapOf<String, Any?>("fund_id" to "f2", "status" to 2, "url" to linkedMapOf<String, String>(), "category" to "Apps",
                "company_name" to "Gil Works", "progress_status" to "Prototype", "competitive_advantage" to "Two big city apps.")
        }
        val page = Center.open(58, AngleFundActivity::class.java)
        // The reject tip's text is the sign that the status 2 record has been applied to the page.
        StandIn.until { page.findViewById<TextView>(R.id.tvTip).text.toString() == page.getString(R.string.label_fund_reject_tip) }
        // The drawable object is kept so that the last check can compare it by identity.
        val refusal = page.findViewById<ImageView>(R.id.ivPending).drawable
        // assertNotSame compares identity, so the final check passes once ivPending holds any
        // other drawable object.
        assertNotNull(refusal)
        StandIn.tap(page.findViewById(R.id.btnSubmit))
        StandIn.until { page.findViewById<View>(R.id.btnSubmit).visibility == View.GONE }
        // Pending now: the refusal's icon is no longer shown.
        assertNotSame(refusal, page.findViewById<ImageView>(R.id.ivPending).drawable)
    }
}
