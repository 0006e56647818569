/*
 * Posts a keep-body-shape story with one photo and checks both the stored record and a freshly
 * opened board. The server keys a story by the pair of board name and author id, so this member
 * has one entry there. Its attachments list holds the photo that Boards.addPhoto adds on the
 * grid's add tile.
 */
package com.ralrofen.module_center

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import backend.boards
import com.ralrofen.discover.MemberTest
import com.ralrofen.module_center.body.EditBodyShapeActivity
import com.ralrofen.module_center.body.KeepBodyShapeActivity
import com.ralrofen.module_center.morestory.MoreInfoListAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** A member posts a keep-body-shape story with a photo added on its grid's add tile; it is stored and listed on the board. */
@RunWith(RobolectricTestRunner::class)
class KeepBodyShapeTest : MemberTest() {
    @Test
    fun postsAStory() {
        val me = Center.signIn("bo")
        // The sentence is 47 characters with its trailing space, so five repeats give 235
        // characters.
        val story = "I swim three mornings a week and walk to work. ".repeat(5)
        val board = Center.open(13, KeepBodyShapeActivity::class.java)
        StandIn.tap(board.findViewById(R.id.tv_add))
        val edit = StandIn.next(EditBodyShapeActivity::class.java)
        Boards.addPhoto(edit, edit.findViewById(R.id.rv_photos))
        edit.findViewById<EditText>(R.id.etContent).setText(story)
        StandIn.tap(Boards.labelled(edit.window.decorView, edit.getString(com.ralrofen.common.R.string.label_save_down))!!)

        val stored = Boards.stored { Boards.server.boards.stories["body_shape_story" to me.id]?.get("content") }
        assertEquals(story, stored)
        // The cast fails if attachments is missing or not a list; the size of 1 is the single
        // photo from addPhoto.
        assertEquals(1, (Boards.server.boards.stories["body_shape_story" to me.id]?.get("attachments") as List<*>).size)
        val again = Center.open(13, KeepBodyShapeActivity::class.java)
        val rows = again.findViewById<RecyclerView>(R.id.rv_list).adapter as MoreInfoListAdapter
        StandIn.until { rows.data.isNotEmpty() }
        // Pairing user id with content means the only row listed must be this member's story with
        // the exact text.
        assertEquals(listOf(me.id to story), rows.data.map { it.userId to it.content })
    }
}
