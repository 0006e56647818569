/*
 * Seeds one experience post directly into the server's timelines and deletes it through the page's
 * row menu. The post is created under server.lock with nextId, so its id is known. The test waits
 * for that id in the adapter, opens the row's more menu, picks the first entry and confirms with
 * the right button. It passes only when the id is gone both from server.timelines and from the
 * adapter's data.
 */
package com.ralrofen.module_center

import androidx.recyclerview.widget.RecyclerView
import backend.J
import backend.now
import com.ralrofen.discover.MemberTest
import com.ralrofen.module_center.experience.MyExperienceActivity
import com.ralrofen.module_center.morestory.MoreExperienceAdapter
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** A member's experience posts are listed, and one deleted from its menu is gone. */
@RunWith(RobolectricTestRunner::class)
class MyExperienceTest : MemberTest() {
    @Test
    fun listsAndDeletesAPost() {
        val me = Center.signIn("ed")
        val server = Boards.server
        val id = synchronized(server.lock) {
            // linkedMapOf keeps the fields in insertion order; now() stamps the date and the
            // attachments list starts empty.
            server.nextId().also { server.timelines[it] = linkedMapOf<String, Any?>("timelineId" to it, "userId" to me.id, "timelineDescr" to "Living well with it.",
                "timelineType" to "35", "timelineDate" to now(), "attachments" to emptyList<J>(), "tag" to "") }
        }
        val page = Center.open(22, MyExperienceActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.dataList)
        val rows = list.adapter as MoreExperienceAdapter
        StandIn.until { rows.data.any { it.timelineId == id } }

        // The row index is looked up by id, since other posts may come before it in the list.
        StandIn.tap(Boards.row(list, rows.data.indexOfFirst { it.timelineId == id }).findViewById(R.id.ic_more))
        // The menu dialog's first row starts the delete, and the next dialog's right button
        // confirms it.
        StandIn.tap(Boards.row(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.recycler), 0))
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.btn_right))
        // The wait checks both sides, since the server may drop the post before the adapter
        // refreshes.
        StandIn.until { synchronized(server.lock) { id !in server.timelines } && rows.data.none { it.timelineId == id } }
        assertFalse(synchronized(server.lock) { id in server.timelines })
        assertFalse(rows.data.any { it.timelineId == id })
    }
}
