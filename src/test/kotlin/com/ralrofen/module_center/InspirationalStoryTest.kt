/*
 * Shares an inspirational story from the stories board and follows it to the server and back to
 * the list. On the add page the test fills a title and a long condition text and makes a choice in
 * the living-with dialog before submitting. It then waits for the stored record and for the
 * board's adapter to fill.
 */
package com.ralrofen.module_center

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import backend.boards
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.StdInspirationalStoryEntity
import com.ralrofen.discover.MemberTest
import com.ralrofen.module_center.inspirational.AddInspirationalStoryActivity
import com.ralrofen.module_center.inspirational.InspirationalStoryActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** A member shares an inspirational story; it is stored and the stories list shows it at once. */
@RunWith(RobolectricTestRunner::class)
class InspirationalStoryTest : MemberTest() {
    @Test
    fun sharesAStory() {
        val me = Center.signIn("iris")
        val board = Center.open(38, InspirationalStoryActivity::class.java)
        StandIn.tap(board.findViewById(R.id.tv_add))
        val add = StandIn.next(AddInspirationalStoryActivity::class.java)
        add.findViewById<EditText>(R.id.etTitleStory).setText("Life goes on")
        // The sentence is 70 characters with its trailing space, so repeat(4) gives a
        // 280-character text.
        add.findViewById<EditText>(R.id.etMyCondition).setText("I was scared at first, then I met people who live full lives with it. ".repeat(4))
        StandIn.tap(add.findViewById(R.id.livingWIth))
        // Picks the first row of the dialog's list; the assertion below expects that choice to be
        // stored as disability "16".
        StandIn.tap(Boards.row(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.recycler), 0))
        StandIn.tap(add.findViewById(R.id.btSubmit))

        // The !! fails the test if no story by this member is ever stored.
        val story = Boards.stored { Boards.server.boards.inspirations.firstOrNull { it["authorId"] == me.id } }!!
        assertEquals("Life goes on" to "16", synchronized(Boards.server.lock) { story["subject"] to story["disability"] })
        @Suppress("UNCHECKED_CAST")
        val rows = board.findViewById<RecyclerView>(R.id.recycler).adapter as BaseQuickAdapter<StdInspirationalStoryEntity, *>
        // This is the same board instance opened before adding, so its list must update after the
        // submit without being reopened.
        StandIn.until { rows.data.isNotEmpty() }
        assertEquals(listOf("Life goes on"), rows.data.map { it.subject })
    }
}
