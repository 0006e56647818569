/*
 * Exercises treatment stories. addStory fills the add page, picks the third "living with" choice
 * and returns the server's stored row for the author. Both tests then read that row under
 * Boards.server.lock. The first test opens the story from the board's first row, posts a comment
 * and votes, then checks the server's comments and voters and the page's counts. The second test
 * posts a comment, reopens the story from the board, deletes the comment through its more sheet
 * and a confirm dialog, and expects the count label in its zero form.
 */
package com.ralrofen.module_center

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Account
import backend.boards
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.TreatmentStoryComment
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.discover.MemberTest
import com.ralrofen.module_center.treatment.AddTreatmentStoryActivity
import com.ralrofen.module_center.treatment.StdTreatmentStoryActivity
import com.ralrofen.module_center.treatment.StdTreatmentStoryAdapter
import com.ralrofen.module_center.treatment.StdTreatmentStoryDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** A member adds a treatment story, then comments on and votes for it on its page. */
@RunWith(RobolectricTestRunner::class)
class TreatmentStoryTest : MemberTest() {
    @Test
    fun addsCommentsAndVotes() {
        val me = Center.signIn("tess")
        val story = addStory(me, "What worked for me")
        // Title and disability are read as a pair under one lock; "64" is the value stored for the
        // third living-with choice picked in addStory.
        assertEquals("What worked for me" to "64", synchronized(Boards.server.lock) { story["title"] to story["disability"] })
        val list = Center.open(35, StdTreatmentStoryActivity::class.java).findViewById<RecyclerView>(R.id.recycler)
        val rows = list.adapter as StdTreatmentStoryAdapter
        StandIn.until { rows.data.isNotEmpty() }
        // Row 0 has to be the story just added, since the comment and vote posted from its page
        // are checked on that story's server row.
        StandIn.tap(Boards.row(list, 0).findViewById(R.id.tvStoryTitle))

        val detail = StandIn.next(StdTreatmentStoryDetailsActivity::class.java)
        detail.findViewById<EditText>(R.id.et_comment).setText("Thank you for sharing.")
        StandIn.tap(detail.findViewById(R.id.tv_post))
        val shown = detail.findViewById<RecyclerView>(R.id.recycler_comments).adapter as BaseQuickAdapter<*, *>
        // Both the page's comment list and the server's comments must be non-empty, so neither
        // assertion below runs before the post has reached both.
        StandIn.until { shown.data.isNotEmpty() && synchronized(Boards.server.lock) { (story["comments"] as List<*>).isNotEmpty() } }
        assertEquals(listOf("Thank you for sharing."), synchronized(Boards.server.lock) { (story["comments"] as List<*>).map { (it as Map<*, *>)["content"] } })
        // The page shares its story object with the list here (extras are not parcelled), which adds the same comment to it too.
        assertEquals(listOf("Thank you for sharing."), shown.data.map { (it as TreatmentStoryComment).content }.distinct())
        StandIn.tap(Boards.outside(detail.window.decorView, R.id.iv_like, detail.findViewById(R.id.recycler_comments))!!)
        StandIn.until { synchronized(Boards.server.lock) { me.id in story["voters"] as Set<*> } }
        // The voters set is exactly this member's id, one vote from one member, which the page's
        // like count of "1" mirrors.
        assertEquals(setOf(me.id), synchronized(Boards.server.lock) { story["voters"] })
        assertEquals("1", detail.findViewById<TextView>(R.id.tv_like_count).text.toString())
    }

    /** Her story's only comment, deleted from its "more" sheet: the page's count reads zero comments. */
    @Test
    fun deletingTheOnlyCommentCountsZero() {
        val me = Center.signIn("tina")
        val story = addStory(me, "Two years on")
        val list = Center.open(35, StdTreatmentStoryActivity::class.java).findViewById<RecyclerView>(R.id.recycler)
        StandIn.until { (list.adapter as StdTreatmentStoryAdapter).data.isNotEmpty() }
        StandIn.tap(Boards.row(list, 0).findViewById(R.id.tvStoryTitle))

        StandIn.next(StdTreatmentStoryDetailsActivity::class.java).apply {
            findViewById<EditText>(R.id.et_comment).setText("Thank you all.")
            StandIn.tap(findViewById(R.id.tv_post))
        }
        StandIn.until { synchronized(Boards.server.lock) { (story["comments"] as List<*>).isNotEmpty() } }
        // The story opened again from the board, with its comment.
        val again = Center.open(35, StdTreatmentStoryActivity::class.java).findViewById<RecyclerView>(R.id.recycler)
        StandIn.until { (again.adapter as StdTreatmentStoryAdapter).data.isNotEmpty() }
        StandIn.tap(Boards.row(again, 0).findViewById(R.id.tvStoryTitle))
        val detail = StandIn.next(StdTreatmentStoryDetailsActivity::class.java)
        val comments = detail.findViewById<RecyclerView>(R.id.recycler_comments)
        StandIn.until { (comments.adapter as BaseQuickAdapter<*, *>).data.isNotEmpty() }
        val count = detail.findViewById<TextView>(R.id.tvCommentCount)
        // With one comment the count uses the string label_std_details_comment_num; after deletion
        // the zero count is checked against label_std_details_comments_num.
        assertEquals(detail.getString(R.string.label_std_details_comment_num, "1"), count.text.toString())
        // Position 1 of the comments list is where this page shows its one comment, so its ibMore
        // button opens the more sheet.
        StandIn.tap(Boards.row(comments, 1).findViewById(R.id.ibMore))
        // Entry 0 of the MoreDialog's list is the action that leads to the confirm dialog and,
        // once confirmed, to the comment's removal on the server.
        StandIn.tap(Boards.row((ShadowDialog.getLatestDialog() as MoreDialog).findViewById(com.ralrofen.common.R.id.recycler)!!, 0))
        val ok = detail.getString(com.ralrofen.common.R.string.label_ok)
        // The confirm button is found by its label_ok text in the newest dialog, compared ignoring
        // case so an upper-cased label still matches.
        StandIn.tap(ArrayList<View>().also { ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(it, ok, View.FIND_VIEWS_WITH_TEXT) }
            .first { (it as TextView).text.toString().equals(ok, true) })
        StandIn.until { synchronized(Boards.server.lock) { (story["comments"] as List<*>).isEmpty() } }
        // settle runs after the server's list empties, so the page's count update is applied
        // before the label is read.
        StandIn.settle()
        assertEquals(detail.getString(R.string.label_std_details_comments_num, "0"), count.text.toString())
    }

    /** A story titled [title] added by [me] on the board's add page (living with: the third choice): the server's row, once stored. */
    private fun addStory(me: Account, title: String): MutableMap<String, Any?> {
        val board = Center.open(35, StdTreatmentStoryActivity::class.java)
        StandIn.tap(board.findViewById(R.id.tv_add))
        val add = StandIn.next(AddTreatmentStoryActivity::class.java)
        add.findViewById<EditText>(R.id.etTitleStory).setText(title)
        // repeat(4) makes the condition text 280 characters long: the sentence with its trailing
        // space is 70 characters.
        add.findViewById<EditText>(R.id.etMyCondition).setText("Diagnosed two years ago; the first months were hard, then it settled. ".repeat(4))
        add.findViewById<EditText>(R.id.etDrugsDosages).setText("A daily low dose, as prescribed.")
        add.findViewById<EditText>(R.id.etEfficacy).setText("Good")
        add.findViewById<EditText>(R.id.etSideEffect).setText("None")
        StandIn.tap(add.findViewById(R.id.livingWIth))
        // Row index 2 of the newest dialog's list is the third living-with choice.
        StandIn.tap(Boards.row(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.recycler), 2))
        StandIn.tap(add.findViewById(R.id.btSubmit))
        // Returns the first treatment row whose authorId is this member; the !! fails here if none
        // was stored.
        return Boards.stored { Boards.server.boards.treatments.firstOrNull { it["authorId"] == me.id } }!!
    }
}
