/*
 * Drives the career stories page end to end: each test signs a member in, runs App Center action
 * 17 and builds MyCareerStoriesActivity from the intent that action started, then fills
 * EditStoryActivity, saves, and checks the vitae records on the server under its lock. After each
 * save the list page is paused and resumed before its adapter is read again, and every test
 * destroys the page at its end.
 */
package com.ralrofen.module_center

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import backend.boards
import com.ralrofen.common.data.entity.VitaeWorkEntity
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.discover.MemberTest
import com.ralrofen.module_center.mycareer.EditStoryActivity
import com.ralrofen.module_center.mycareer.MyCareerStoriesActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** A member adds a career story and edits it; the stories list shows it as stored. */
@RunWith(RobolectricTestRunner::class)
class CareerStoriesTest : MemberTest() {
    @Test
    fun addsAndEditsAStory() {
        val me = Center.signIn("cara")
        // getValue throws if no action is registered under 17; the action is called with an empty
        // string before any page exists.
        AppCenterManager.appCenterActions.getValue(17)("")
        // The page is built from the intent the action started, so it carries whatever the action
        // put in it.
        val page = Robolectric.buildActivity(MyCareerStoriesActivity::class.java, StandIn.started(MyCareerStoriesActivity::class.java)).setup()
        val list = page.get().findViewById<RecyclerView>(R.id.storiesRv)
        // The cast lets the test read id and jobDescription straight from the adapter's items.
        @Suppress("UNCHECKED_CAST")
        val rows = list.adapter as BaseQuickAdapter<VitaeWorkEntity, *>
        // With no stories yet, the page offers emptyAdd, which starts the editor.
        StandIn.until { page.get().findViewById<View>(R.id.emptyAdd) != null }
        StandIn.tap(page.get().findViewById(R.id.emptyAdd))

        val edit = StandIn.next(EditStoryActivity::class.java)
        edit.findViewById<EditText>(R.id.et_job_title).setText("Engineer")
        edit.findViewById<EditText>(R.id.et_company).setText("Harbour Works")
        edit.findViewById<DownArrowItem>(R.id.startYear).setArrowTitle("2015")
        edit.findViewById<DownArrowItem>(R.id.endYear).setArrowTitle("2020")
        edit.findViewById<EditText>(R.id.etStoryContent).setText("Built the new quay cranes and led a team of nine people on site.")
        StandIn.tap(edit.findViewById(R.id.saveBtn))
        val story = Boards.stored { Boards.server.boards.vitae.firstOrNull { it["userId"] == me.id } }!!
        // The picked start year 2015 is stored as the date 2015-01-01.
        assertEquals(listOf("Engineer", "Harbour Works", "2015-01-01"), synchronized(Boards.server.lock) { listOf(story["jobName"], story["companyName"], story["jobStartDate"]) })

        // Back on the list it shows; its menu's edit saves the change to the same story.
        page.pause().resume()
        StandIn.until { rows.data.isNotEmpty() }
        // ivMore on the first row opens a menu dialog whose first row is its edit entry.
        StandIn.tap(Boards.row(list, 0).findViewById(com.ralrofen.common.R.id.ivMore))
        StandIn.tap(Boards.row(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.recycler), 0))
        val again = StandIn.next(EditStoryActivity::class.java)
        again.findViewById<EditText>(R.id.etStoryContent).setText("Built the quay cranes, then ran the whole yard for three more years.")
        StandIn.tap(again.findViewById(R.id.saveBtn))
        // story is the map read before the edit; waiting for its jobDescription to change shows
        // the edit wrote to that same record.
        StandIn.until { synchronized(Boards.server.lock) { story["jobDescription"] != "Built the new quay cranes and led a team of nine people on site." } }
        page.pause().resume()
        // singleOrNull is null for no rows or for two, so the wait holds until the list shows just
        // the one edited story.
        StandIn.until { rows.data.singleOrNull()?.jobDescription?.startsWith("Built the quay") == true }
        // Matching the stored story's id shows the row is that record, not a new one.
        assertEquals(listOf(story["id"] to "Built the quay cranes, then ran the whole yard for three more years."), rows.data.map { it.id to it.jobDescription })
        page.pause().stop().destroy()
    }

    @Test
    fun theOwnerAddsASecondStory() {
        val me = Center.signIn("cara")
        AppCenterManager.appCenterActions.getValue(17)("")
        val page = Robolectric.buildActivity(MyCareerStoriesActivity::class.java, StandIn.started(MyCareerStoriesActivity::class.java)).setup()
        // Taps the given add button, fills the editor with job as its title, saves, waits for a
        // stored record with that title, then pauses and resumes the page so the list is read
        // again.
        fun add(button: View, job: String) {
            StandIn.tap(button)
            val edit = StandIn.next(EditStoryActivity::class.java)
            edit.findViewById<EditText>(R.id.et_job_title).setText(job)
            edit.findViewById<EditText>(R.id.et_company).setText("Harbour Works")
            edit.findViewById<DownArrowItem>(R.id.startYear).setArrowTitle("2015")
            edit.findViewById<DownArrowItem>(R.id.endYear).setArrowTitle("2020")
            edit.findViewById<EditText>(R.id.etStoryContent).setText("Built the new quay cranes and led a team of nine people on site.")
            StandIn.tap(edit.findViewById(R.id.saveBtn))
            Boards.stored { Boards.server.boards.vitae.firstOrNull { it["userId"] == me.id && it["jobName"] == job } }
            page.pause().resume()
        }
        StandIn.until { page.get().findViewById<View>(R.id.emptyAdd) != null }
        add(page.get().findViewById(R.id.emptyAdd), "Engineer")
        // With one story listed, the add button shows and adds another.
        val addStory = page.get().findViewById<View>(R.id.ivAddStory)
        StandIn.until { addStory.isShown }
        assertTrue(addStory.isShown)
        add(addStory, "Foreman")
        // Both records are expected in the order they were added, Engineer first.
        assertEquals(listOf("Engineer", "Foreman"), synchronized(Boards.server.lock) { Boards.server.boards.vitae.filter { it["userId"] == me.id }.map { it["jobName"] } })
        page.pause().stop().destroy()
    }
}
