package com.ralrofen.user

import android.widget.EditText
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.net.ApiService
import com.ralrofen.user.activity.SpecificQuestionsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Job 91: a member adds a question for visitors from their own question page; the server lists it. */
@RunWith(RobolectricTestRunner::class)
class SpecificQuestionsTest {
    @Test
    fun addsAQuestion() {
        val account = UserBackend.signIn("quin", "my_question" to mapOf("question" to "", "question_count" to 0))
        ARouter.getInstance().build("/user/specificQuestions")
            .withString("profId", account.id).withBoolean("show_add_button", true).withBoolean("show_add_comment", false).navigation()
        val page = StandIn.next(SpecificQuestionsActivity::class.java)
        val add = page.findViewById<android.view.View>(R.id.iv_add_menu)
        StandIn.until { add.isShown }
        StandIn.tap(add)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(com.ralrofen.common.R.id.et_content).setText("What is your favourite trail?")
        StandIn.tap(dialog.findViewById<TextView>(com.ralrofen.common.R.id.btnDone))
        val title = page.findViewById<TextView>(R.id.tv_title)
        StandIn.until { title.text.endsWith("(1)") }
        assertEquals(listOf("What is your favourite trail?"), ApiService.api.getSpecificQuestion(account.id).blockingFirst()!!.data!!.map { it.question })
    }
}
