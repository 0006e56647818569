/*
 * Covers the anonymous STD question flow. From the STD page the ask screen is opened, and the
 * question is saved once its picker reads "Herpes". The server's question record, found by author
 * id, is checked against the page's single list row. The same test then goes on to the question's
 * detail page to post an answer and like the question. It reads the likers set while holding
 * Boards.server.lock.
 */
package com.ralrofen.module_center

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.boards
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.discover.MemberTest
import com.ralrofen.module_center.std.STDActivity
import com.ralrofen.module_center.std.StdAnswerAdapter
import com.ralrofen.module_center.std.StdDetailsActivity
import com.ralrofen.module_center.std.StdQuestionAdapter
import com.ralrofen.module_center.std.SubmitAnonymousQuestionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** A member asks an anonymous STD question, then answers and likes it on its page. */
@RunWith(RobolectricTestRunner::class)
class StdQaTest : MemberTest() {
    @Test
    fun asksAnswersAndLikes() {
        val me = Center.signIn("stella")
        val page = Center.open(20, STDActivity::class.java)
        StandIn.tap(page.findViewById(R.id.tv_add))
        val ask = StandIn.next(SubmitAnonymousQuestionsActivity::class.java)
        // Saving only after the picker reads "Herpes" ties the STD_TYPE asserted below to that
        // choice.
        StandIn.until { ask.findViewById<DownArrowItem>(R.id.currentPassword).getArrowTitle_2() == "Herpes" }
        ask.findViewById<EditText>(R.id.questionInput).setText("Can it pass on when there are no symptoms?")
        StandIn.tap(ask.findViewById(R.id.saveBtn))

        // The !! fails the test here if no question with this member as AUTHOR_ID was stored.
        val question = Boards.stored { Boards.server.boards.questions.values.firstOrNull { it["AUTHOR_ID"] == me.id } }!!
        assertEquals("Herpes", question["STD_TYPE"])
        val rows = page.findViewById<RecyclerView>(R.id.dataList).adapter as StdQuestionAdapter
        StandIn.until { rows.data.isNotEmpty() }
        // single() also proves the page lists exactly one question, and that its id is the stored
        // one.
        assertEquals(question["QUESTION_ID"], rows.data.single().questionId)

        // With the AI reply on, the new question's page opens: an answer and a like there are stored and shown.
        val detail = StandIn.next(StdDetailsActivity::class.java)
        StandIn.until { detail.findViewById<TextView>(R.id.questionTitle).text.isNotEmpty() }
        detail.findViewById<EditText>(R.id.et_comment).setText("It can, yes.")
        StandIn.tap(detail.findViewById(R.id.tv_post))
        val answers = detail.findViewById<RecyclerView>(R.id.commentRv).adapter as StdAnswerAdapter
        StandIn.until { answers.data.isNotEmpty() }
        assertEquals("It can, yes.", answers.data.single().answer)
        // Boards.outside gets the answers list as its third argument, and the like checked next is
        // on the question's likers set. If nothing is found, the !! fails the test.
        StandIn.tap(Boards.outside(detail.window.decorView, R.id.iv_like, detail.findViewById(R.id.commentRv))!!)
        StandIn.until { synchronized(Boards.server.lock) { me.id in question["likers"] as Set<*> } }
        assertTrue(synchronized(Boards.server.lock) { me.id in question["likers"] as Set<*> })
        assertEquals("1", (Boards.outside(detail.window.decorView, R.id.tv_like_count, detail.findViewById(R.id.commentRv)) as TextView).text.toString())
    }
}
