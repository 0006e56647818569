package com.ralrofen.user

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.module_center.Center
import com.ralrofen.user.activity.FunQuestionActivity
import com.ralrofen.user.fragment.QuestionFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** A member answers the fun questions shown, one after another; the server keeps each answer among those given. */
@RunWith(RobolectricTestRunner::class)
class FunQuestionsTest {
    @Test
    fun answersAQuestion() {
        UserBackend.signIn("fay")
        // The App Center's fun-questions tile opens a new member's unanswered tab, on the first question.
        val page = Center.open(30, FunQuestionActivity::class.java)
        StandIn.until { page.findViewById<ListView>(R.id.lvAnswer)?.adapter?.count == 2 }
        assertEquals(0, page.findViewById<ViewPager2>(R.id.vp_content).currentItem)
        assertTrue(page.findViewById<TextView>(R.id.tvQuestion).let { it.isShown && it.text == "Coffee or tea?" })
        val answers = page.findViewById<ListView>(R.id.lvAnswer)
        fun answered() = ApiService.api.getAnsweredListBySelf().blockingFirst()!!.data!!.map { it.questionId to it.answerId }
        answers.performItemClick(answers.adapter.getView(1, null, answers), 1, 1)
        StandIn.until { answered().isNotEmpty() }
        assertEquals(listOf("q0" to "q0-a1"), answered())
        // The next question shown, the answer in the same row is sent and kept too.
        StandIn.until { page.findViewById<TextView>(R.id.tvProgress).text.startsWith("2 ") && answers.isShown }
        answers.performItemClick(answers.adapter.getView(1, null, answers), 1, 1)
        StandIn.until { answered().size == 2 }
        assertEquals(listOf("q0" to "q0-a1", "q1" to "q1-a1"), answered())
        // After the last answer the question gives way to the empty view.
        val question = page.supportFragmentManager.fragments.first { it is QuestionFragment }.requireView()
        val empty = question.findViewById<DataLoadingView>(R.id.dataLoading).emptyView
        StandIn.until { empty.isShown }
        assertTrue(empty.isShown && !question.findViewById<View>(R.id.flQuestion).isShown)
    }

    /** A question answered, then answered again after Previous, counts once: the label never passes the total. */
    @Test
    fun countsAQuestionAnsweredAgainOnce() {
        UserBackend.signIn("fern")
        val page = Center.open(30, FunQuestionActivity::class.java)
        StandIn.until { page.findViewById<ListView>(R.id.lvAnswer)?.adapter?.count == 2 }
        val answers = page.findViewById<ListView>(R.id.lvAnswer)
        val progress = page.findViewById<TextView>(R.id.tvProgress)
        answers.performItemClick(answers.adapter.getView(1, null, answers), 1, 1)
        StandIn.until { progress.text.startsWith("2 ") && answers.isShown }
        StandIn.tap(page.findViewById(R.id.btnPrevious))
        StandIn.until { page.findViewById<TextView>(R.id.tvQuestion).text == "Coffee or tea?" && answers.isShown }
        answers.performItemClick(answers.adapter.getView(0, null, answers), 0, 0)
        StandIn.until { page.findViewById<TextView>(R.id.tvQuestion).text == "Beach or mountains?" && answers.isShown }
        assertEquals("2 / 2", progress.text.toString())
        answers.performItemClick(answers.adapter.getView(1, null, answers), 1, 1)
        val question = page.supportFragmentManager.fragments.first { it is QuestionFragment }.requireView()
        StandIn.until { question.findViewById<DataLoadingView>(R.id.dataLoading).emptyView.isShown }
        assertEquals("2 / 2", progress.text.toString())
    }
}
