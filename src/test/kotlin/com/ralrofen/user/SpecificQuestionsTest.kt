/*
 * Signs a member in, opens Edit profile from the Me tab, taps the specific-questions row to get a
 * dialog, types a question and taps done. It then waits until the server holds a question whose
 * userId is that member. After that it checks three things: the API list, the start of
 * SpecificQuestionsActivity, and the row's ExpandableTextView. A second tap on the row must start
 * the list page again.
 */
package com.ralrofen.user

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.user.activity.EditProfileActivity
import com.ralrofen.user.activity.SpecificQuestionsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** A member adds a question for visitors from Edit profile's Specific questions row; the server lists it, the open page's row shows it and then opens the list. */
@RunWith(RobolectricTestRunner::class)
class SpecificQuestionsTest {
    @Test
    fun addsAQuestion() {
        val account = UserBackend.signIn("quin")
        val tab = StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_profile)
        StandIn.tap(tab.requireView().findViewById(R.id.editProfileLayer))
        val edit = StandIn.next(EditProfileActivity::class.java)
        // Waits until the row is shown before tapping it, since the page may not have shown it
        // when it first opens.
        StandIn.until { edit.findViewById<View>(R.id.layout_specific_questions)?.isShown == true }
        StandIn.tap(edit.findViewById(R.id.layout_specific_questions))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(com.ralrofen.common.R.id.et_content).setText("What is your favourite trail?")
        StandIn.tap(dialog.findViewById<TextView>(com.ralrofen.common.R.id.btnDone))
        // The server's questions map is read under server.lock, the same lock the other tests take
        // around server state, on each poll of the wait.
        StandIn.until { synchronized(UserBackend.server.lock) { UserBackend.server.questions.values.any { it["userId"] == account.id } } }
        // The API must return exactly one question with the typed text, not just contain it.
        assertEquals(listOf("What is your favourite trail?"), ApiService.api.getSpecificQuestion(account.id).blockingFirst()!!.data!!.map { it.question })
        // Saving the question is expected to start SpecificQuestionsActivity; the second tap below
        // must start it again.
        StandIn.started(SpecificQuestionsActivity::class.java)
        // originalText is compared rather than the shown text, because an ExpandableTextView may
        // show a shortened form.
        assertEquals("What is your favourite trail?", edit.findViewById<ExpandableTextView>(R.id.tvSpecificQuestionsContent).originalText.toString())
        StandIn.tap(edit.findViewById(R.id.layout_specific_questions))
        StandIn.started(SpecificQuestionsActivity::class.java)
    }
}
