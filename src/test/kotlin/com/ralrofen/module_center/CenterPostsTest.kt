/*
 * Posts through three App Center boards and answers what is posted: a drift bottle is thrown and a
 * planted one picked up and replied to, a success story is saved, voted on, commented on and its
 * comment deleted, and a joke is posted and commented on. Each step acts on the real screens
 * through StandIn taps and then reads the server's maps in center, timelines or comments, mostly
 * waiting for a record before asserting on it. Screens opened by other screens are followed with
 * StandIn.next or built by Robolectric from the intent StandIn.started returns.
 */
package com.ralrofen.module_center

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.center
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.DraftBottleReplyEntity
import com.ralrofen.discover.MemberTest
import com.ralrofen.discover.Members
import com.ralrofen.module_center.bottle.DriftBottleActivity
import com.ralrofen.module_center.bottle.DriftBottlePostActivity
import com.ralrofen.module_center.bottle.DriftBottleReplyActivity
import com.ralrofen.module_center.joke.EditFriendlyJokesActivity
import com.ralrofen.module_center.joke.FriendlyJokesActivity
import com.ralrofen.module_center.joke.FriendlyJokesDetailsActivity
import com.ralrofen.module_center.success_story.ShowYourStoryActivity
import com.ralrofen.module_center.success_story.SuccessStoryInfoActivity
import com.ralrofen.module_center.success_story.SuccessStoryListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StandIn
import java.time.Duration

/** Drift bottles, success stories and friendly jokes, posted from the App Center's screens and answered. */
@RunWith(RobolectricTestRunner::class)
class CenterPostsTest : MemberTest() {
    /**
     * Shortcut to the server Center's helpers fill, so records they plant are the ones read here.
     */
    private val server get() = Center.server

    /** The success stories, from their App Center entry (67). */
    private fun stories() = Center.open(67, SuccessStoryListActivity::class.java)

    /**
     * Searches the activity's whole view tree for the first TextView whose text equals s ignoring
     * case; first throws if none does, so a missing button fails the test here.
     */
    private fun Activity.text(s: String) = Center.views(window.decorView).first { (it as? TextView)?.text?.toString().equals(s, true) }

    @Test
    fun aBottleIsThrownAndAPickedOneAnswered() {
        val me = Center.signIn("kim")
        val sea = Center.open(31, DriftBottleActivity::class.java)
        StandIn.tap(sea.findViewById(R.id.bottleThrow))
        val throwIntent = StandIn.started(DriftBottlePostActivity::class.java)
        // The post page is built by hand from the intent sea started, so its result is handed to
        // sea below by hand.
        val post = Robolectric.buildActivity(DriftBottlePostActivity::class.java, throwIntent).setup().get()
        post.findViewById<EditText>(R.id.content).setText("Hello from the other shore")
        StandIn.tap(post.text("THROW"))
        StandIn.until { post.isFinishing }
        assertEquals(listOf("Hello from the other shore"), server.center.bottles.values.filter { it["owner_id"] == me.id }.map { it["descr"] })
        // Hands the post's result code to sea as the answer to throwIntent, with no data.
        shadowOf(sea).receiveResult(throwIntent, shadowOf(post).resultCode, null)

        val lee = Members.add("lee")
        // Lee's bottle is planted directly under the server lock, its key and bottle_id the same
        // new id, so there is one for me to pick up.
        synchronized(server.lock) { server.nextId().let { server.center.bottles[it] = linkedMapOf("bottle_id" to it, "owner_id" to lee.id, "descr" to "Anyone out there?", "anonymous" to "0") } }
        StandIn.tap(sea.findViewById(R.id.bottlePickUp))
        // picked records the pick-up with me as receiver_id.
        StandIn.until { server.center.picked.values.any { it["receiver_id"] == me.id } }
        // Each check runs the main looper 500 ms ahead, so the dialog that shows the picked
        // bottle's text can appear.
        StandIn.until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.content)?.text == "Anyone out there?" }
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(R.id.replay))
        val replyIntent = StandIn.started(DriftBottleReplyActivity::class.java)
        val reply = Robolectric.buildActivity(DriftBottleReplyActivity::class.java, replyIntent).setup().get()
        reply.findViewById<EditText>(R.id.etInput).setText("I am here")
        StandIn.tap(reply.findViewById(R.id.btnSend))
        StandIn.until { server.center.bottleComments.any { it["owner_id"] == me.id } }
        assertEquals("I am here", server.center.bottleComments.single { it["owner_id"] == me.id }["descr"])
        // A second reply page from the same intent loads the thread afresh; it should list the
        // bottle's text first, then the reply.
        val again = Robolectric.buildActivity(DriftBottleReplyActivity::class.java, replyIntent).setup().get()
        fun shown() = (again.findViewById<RecyclerView>(R.id.recycler).adapter as BaseQuickAdapter<*, *>).data.map { (it as DraftBottleReplyEntity).descr }
        StandIn.until { "I am here" in shown() }
        assertEquals(listOf("Anyone out there?", "I am here"), shown())
    }

    @Test
    fun aSuccessStoryIsPostedVotedAndCommented() {
        val me = Center.signIn("liv")
        StandIn.tap(stories().findViewById(R.id.tv_add))
        val form = StandIn.next(ShowYourStoryActivity::class.java)
        form.findViewById<EditText>(R.id.et_subject).setText("Met at the fair")
        form.findViewById<EditText>(R.id.et_content).setText("We met at the county fair. ".repeat(10))
        StandIn.tap(form.findViewById(R.id.tv_relationship_status))
        val choose = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(com.ralrofen.common.R.id.recycler)
        StandIn.tap(Boards.row(choose, 0)) // Dating
        StandIn.tap(form.text(form.getString(com.ralrofen.common.R.string.label_save_up)))
        StandIn.until { server.center.stories.values.any { it["userId"] == me.id } }
        val story = server.center.stories.values.single { it["userId"] == me.id }
        // Row 0, Dating, is stored as relationship "1".
        assertEquals(listOf("Met at the fair", "1"), listOf(story["subject"], story["relationship"]))

        // stories() opens a fresh list page, which should now hold the new story.
        val list = stories().findViewById<RecyclerView>(R.id.rv_list)
        StandIn.tap(Center.row(list, "Met at the fair").findViewById(R.id.iv_like))
        // storyVotes holds pairs of story id and voter id.
        StandIn.until { (story["storyId"] to me.id) in server.center.storyVotes }
        StandIn.tap(Center.row(list, "Met at the fair").findViewById(R.id.ic_comment))
        val detail = StandIn.next(SuccessStoryInfoActivity::class.java)
        detail.findViewById<EditText>(R.id.et_comment).setText("So happy for you")
        StandIn.tap(detail.findViewById(R.id.tv_post))
        StandIn.until { server.center.storyComments.any { it["userId"] == me.id } }
        assertEquals("So happy for you", server.center.storyComments.single { it["userId"] == me.id }["content"])
        // A third list page shows the subject joined to the relationship label, one like and one
        // comment.
        val shown = Center.row(stories().findViewById(R.id.rv_list), "Met at the fair")
        assertEquals(listOf("Met at the fair#Dating", "1", "1"), listOf(R.id.tv_smallerContent, R.id.likeCnt, R.id.tv_comment_count).map { shown.findViewById<TextView>(it).text.toString() })

        // My comment's menu: delete, then YES.
        StandIn.tap(Center.row(detail.findViewById(R.id.commentList), "So happy for you").findViewById(R.id.iv_more))
        // The comment menu's first row is delete; its prompt's btn_right is YES.
        StandIn.tap(Boards.row(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.recycler), 0))
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.btn_right))
        val comments = detail.findViewById<RecyclerView>(R.id.commentList).adapter as BaseQuickAdapter<*, *>
        StandIn.until { comments.data.isEmpty() }
        // The comment must be gone from both the detail's list and the server.
        assertTrue(comments.data.isEmpty() && server.center.storyComments.none { it["userId"] == me.id })
    }

    @Test
    fun aJokeIsPostedAndCommented() {
        val me = Center.signIn("max")
        // Entry 11 opens the jokes board; its tv_add starts the joke editor.
        StandIn.tap(Center.open(11, FriendlyJokesActivity::class.java).findViewById(R.id.tv_add))
        val edit = StandIn.next(EditFriendlyJokesActivity::class.java)
        val joke = "Why did the scarecrow win an award? He was outstanding in his field."
        edit.findViewById<EditText>(R.id.etContent).setText(joke)
        StandIn.tap(edit.text(edit.getString(com.ralrofen.common.R.string.label_save_down)))
        StandIn.until { server.timelines.values.any { it["userId"] == me.id } }
        // The joke is stored as a timeline, not under center, with timelineType "15".
        assertEquals(joke to "15", server.timelines.values.single { it["userId"] == me.id }.let { it["timelineDescr"] to it["timelineType"] })

        val list = Center.open(11, FriendlyJokesActivity::class.java).findViewById<RecyclerView>(R.id.dataList)
        // Center.row matches a row by substring, so scarecrow finds the joke; its tv_content opens
        // the detail page.
        StandIn.tap(Center.row(list, "scarecrow").findViewById(R.id.tv_content))
        val detail = StandIn.next(FriendlyJokesDetailsActivity::class.java)
        detail.findViewById<EditText>(R.id.et_comment).setText("Ha, good one")
        StandIn.tap(detail.findViewById(R.id.tv_post))
        StandIn.until { server.comments.values.any { it["userId"] == me.id } }
        assertEquals("Ha, good one", server.comments.values.single { it["userId"] == me.id }["commentContent"])
        // A newly opened board must show the comment's text somewhere in its list.
        val again = Center.open(11, FriendlyJokesActivity::class.java).findViewById<RecyclerView>(R.id.dataList)
        StandIn.until { Center.texts(again).any { "Ha, good one" in it } }
        assertTrue(Center.texts(again).any { "Ha, good one" in it })
    }
}
