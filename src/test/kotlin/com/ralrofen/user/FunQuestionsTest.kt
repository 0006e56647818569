package com.ralrofen.user

import android.widget.ListView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.net.ApiService
import com.ralrofen.user.activity.FunQuestionActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 90: a member answers the fun question shown; the server keeps the answer among those given. */
@RunWith(RobolectricTestRunner::class)
class FunQuestionsTest {
    @Test
    fun answersAQuestion() {
        UserBackend.signIn("fay")
        ARouter.getInstance().build("/user/funQuestion").navigation()
        val page = StandIn.next(FunQuestionActivity::class.java)
        StandIn.until { page.findViewById<ListView>(R.id.lvAnswer)?.adapter?.count == 2 }
        val answers = page.findViewById<ListView>(R.id.lvAnswer)
        answers.performItemClick(answers.adapter.getView(1, null, answers), 1, 1)
        StandIn.until { ApiService.api.getAnsweredListBySelf().blockingFirst()!!.data!!.isNotEmpty() }
        assertEquals(listOf("q0" to "q0-a1"), ApiService.api.getAnsweredListBySelf().blockingFirst()!!.data!!.map { it.questionId to it.answerId })
    }
}
