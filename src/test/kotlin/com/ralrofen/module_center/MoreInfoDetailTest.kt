/*
 * Opens another member's body-shape story from its board and drives its detail page. A comment is
 * posted and a vote cast, and each is checked on the server and on screen. The story is seeded
 * into Boards.server under its lock before the board opens, so the board's first load finds it.
 * Comments are matched to the story through its categoryId, and votes collect in the story's
 * voters set.
 */
package com.ralrofen.module_center

import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import backend.boards
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.MoreInfoComment
import com.ralrofen.discover.MemberTest
import com.ralrofen.discover.Members
import com.ralrofen.module_center.body.KeepBodyShapeActivity
import com.ralrofen.module_center.morestory.DetailMoreInfoActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshComponent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** On a board story's page a member comments and votes; both are stored and shown, the comments in the page's refresh layout. */
@RunWith(RobolectricTestRunner::class)
class MoreInfoDetailTest : MemberTest() {
    @Test
    fun commentsAndVotes() {
        val me = Center.signIn("vera")
        val olga = Members.add("olga")
        val story = synchronized(Boards.server.lock) {
            // apply sets the content while the lock is still held, before any page can read the
            // story.
            Boards.server.boards.story(Boards.server, "bodyShapeStory", olga.id).apply { this["content"] = "Yoga at dawn." }
        }
        val board = Center.open(13, KeepBodyShapeActivity::class.java)
        val list = board.findViewById<RecyclerView>(R.id.rv_list)
        StandIn.until { list.adapter!!.itemCount > 0 }
        // The content check on the detail page relies on row 0 being olga's seeded story.
        StandIn.tap(Boards.row(list, 0))

        val detail = StandIn.next(DetailMoreInfoActivity::class.java)
        assertEquals("Yoga at dawn.", detail.findViewById<TextView>(R.id.tv_content).text.toString())
        detail.findViewById<EditText>(R.id.et_comment).setText("Inspiring!")
        StandIn.tap(detail.findViewById(R.id.tv_post))
        // A comment's storyId holds the story's categoryId, which is how the test finds the one
        // just posted.
        val comment = Boards.stored { Boards.server.boards.comments.firstOrNull { it["storyId"] == story["categoryId"] } }
        assertEquals(me.id to "Inspiring!", comment?.get("userId") to comment?.get("content"))
        val comments = detail.findViewById<RecyclerView>(R.id.commentList)
        @Suppress("UNCHECKED_CAST")
        val shown = comments.adapter as BaseQuickAdapter<MoreInfoComment, *>
        StandIn.until { shown.data.isNotEmpty() }
        assertEquals(listOf("Inspiring!"), shown.data.map { it.content })
        // Besides its header and footer the refresh layout holds the list, not the library's "content view is empty" text.
        assertEquals(listOf(comments), detail.findViewById<SmartRefreshLayout>(R.id.smartRefresh).children.filterNot { it is RefreshComponent }.toList())

        StandIn.tap(detail.findViewById(R.id.iv_like))
        // voters is cast to a set on every check; the wait ends once this member's id is in it.
        StandIn.until { synchronized(Boards.server.lock) { me.id in story["voters"] as Set<*> } }
        assertEquals(setOf(me.id), synchronized(Boards.server.lock) { story["voters"] })
        // The count reads one, the member's own vote.
        assertEquals("1", detail.findViewById<TextView>(R.id.tv_like_count).text.toString())
    }
}
