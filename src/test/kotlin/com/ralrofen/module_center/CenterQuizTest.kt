/*
 * Checks four App Center tools through their screens and the server's center maps: the idea form
 * posts an idea and its list pages show it, before and after the form is recreated; the
 * millionaire test stores a score and shows the chance it maps to, while entry 46 opens the same
 * activity with its own questions; and the photo check screen takes a photo through the gallery
 * and editor, then shows advice built from that upload. Each test signs in a new member first and
 * waits on the screen or the server before asserting.
 */
package com.ralrofen.module_center

import android.Manifest
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.center
import com.ralrofen.common.activity.gallery.GalleryActivity
import com.ralrofen.common.activity.photo.EditPhotoActivity2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.ValuableIdeaEntity
import com.ralrofen.discover.MemberTest
import com.ralrofen.discover.Members
import com.ralrofen.module_center.idea.ValuableIdeaListFragment
import com.ralrofen.module_center.idea.ValuableIdeaActivity
import com.ralrofen.module_center.idea.ValuableIdeaGuideActivity
import com.ralrofen.module_center.match_not.MatchOrNotActivity
import com.ralrofen.module_center.millionairetest.MillionaireTestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** An innovation idea is posted and listed, the millionaire test's result is saved and the billionaire test asks its own questions, a photo picked in the gallery gets advice. */
@RunWith(RobolectricTestRunner::class)
class CenterQuizTest : MemberTest() {
    private val server get() = Center.server

    @Test
    fun anIdeaIsPostedAndListed() {
        val me = Center.signIn("ned")
        // Entry 29 opens the idea guide; its tv_send starts the form.
        StandIn.tap(Center.open(29, ValuableIdeaGuideActivity::class.java).findViewById(R.id.tv_send))
        val form = StandIn.next(ValuableIdeaActivity::class.java)
        StandIn.until { !form.findViewById<View>(R.id.lnlLoading).isShown } // the topics are in
        StandIn.tap(form.findViewById(R.id.vi_topic))
        // Row 0 of the topic dialog is the topic stored with typeDescr Product.
        StandIn.tap(Boards.row(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.recycler), 0))
        val idea = "Let members plan a first date together with a shared checklist of places."
        form.findViewById<EditText>(R.id.ed_idea).setText(idea)
        StandIn.tap(form.findViewById(R.id.tv_send))
        StandIn.until { server.center.ideas.any { it["userId"] == me.id } }
        assertEquals(idea to "Product", server.center.ideas.single { it["userId"] == me.id }.let { it["content"] to it["typeDescr"] })
        // Gathers the content of every ValuableIdeaEntity in every BaseQuickAdapter found under
        // the views of the form's ValuableIdeaListFragments; a fragment without a view adds
        // nothing, so the result is empty until its pages are created.
        fun listed() = form.supportFragmentManager.fragments.filterIsInstance<ValuableIdeaListFragment>().flatMap { f -> f.view?.let { Center.views(it) }.orEmpty() }
            .mapNotNull { (it as? RecyclerView)?.adapter as? BaseQuickAdapter<*, *> }.flatMap { it.data }.mapNotNull { (it as? ValuableIdeaEntity)?.content }
        StandIn.until { idea in listed() }
        assertTrue(idea in listed())
    }

    @Test
    fun theIdeaFormListsAPostAfterItIsRecreated() {
        Center.signIn("una")
        StandIn.tap(Center.open(29, ValuableIdeaGuideActivity::class.java).findViewById(R.id.tv_send))
        // A rotation: the form is made again from its saved state, its list pages with it.
        val form = Robolectric.buildActivity(ValuableIdeaActivity::class.java, StandIn.started(ValuableIdeaActivity::class.java)).setup().recreate().get()
        StandIn.until { !form.findViewById<View>(R.id.lnlLoading).isShown }
        StandIn.tap(form.findViewById(R.id.vi_topic))
        StandIn.tap(Boards.row(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.recycler), 0))
        val idea = "Let members swap city tips before a first date, with a map of their favourite spots."
        form.findViewById<EditText>(R.id.ed_idea).setText(idea)
        StandIn.tap(form.findViewById(R.id.tv_send))
        // The same search as in the first test, here over the fragments the recreated form holds.
        fun listed() = form.supportFragmentManager.fragments.filterIsInstance<ValuableIdeaListFragment>().flatMap { f -> f.view?.let { Center.views(it) }.orEmpty() }
            .mapNotNull { (it as? RecyclerView)?.adapter as? BaseQuickAdapter<*, *> }.flatMap { it.data }.mapNotNull { (it as? ValuableIdeaEntity)?.content }
        StandIn.until { idea in listed() }
        assertTrue(idea in listed())
    }

    @Test
    fun theMillionaireTestSavesTheScore() {
        val me = Center.signIn("ora")
        val quiz = Center.open(42, MillionaireTestActivity::class.java)
        // startBtn can be null until the quiz layout is in, so the check is null-safe.
        StandIn.until { quiz.findViewById<TextView>(R.id.startBtn) != null }
        StandIn.tap(quiz.findViewById(R.id.startBtn))
        // The answer list must have at least one answer before the first is picked.
        StandIn.until { quiz.findViewById<ListView>(R.id.lvAnswer)?.adapter?.count ?: 0 > 0 }
        val answers = quiz.findViewById<ListView>(R.id.lvAnswer)
        // The item view is made with the adapter's getView rather than taken from the list's
        // children, and position 0 is the first answer.
        answers.performItemClick(answers.adapter.getView(0, null, answers), 0, 0)
        // Results are keyed by the pair of 1 and the member's id.
        StandIn.until { server.center.quizResults[1 to me.id] != null }
        // With a score of 70.0, the band from 70 to 90 gives the 80% checked below.
        assertEquals(70.0, server.center.quizResults.getValue(1 to me.id)["score"])
        // A score from 70 to 90 shows an 80% chance.
        StandIn.until { quiz.findViewById<TextView>(R.id.tv_score)?.text?.contains("80%") == true }
        assertTrue(quiz.findViewById<TextView>(R.id.tv_score).text.contains("80%"))
    }

    @Test
    fun theBillionaireTestAsksItsQuestions() {
        Center.signIn("ray")
        // Entry 46 opens MillionaireTestActivity too, so the question text is what tells it apart.
        val quiz = Center.open(46, MillionaireTestActivity::class.java)
        StandIn.until { quiz.findViewById<TextView>(R.id.startBtn) != null }
        StandIn.tap(quiz.findViewById(R.id.startBtn))
        StandIn.until { quiz.findViewById<TextView>(R.id.tvQuestion)?.text?.isNotEmpty() == true }
        assertEquals("A friend offers you a share in a new company. What do you do?", quiz.findViewById<TextView>(R.id.tvQuestion).text.toString())
    }

    @Test
    fun aPickedPhotoGetsAdviceFromItsUpload() {
        StandIn.signIn(Members.add("pia"))
        // Center.tab puts only this entry on the server's list, so its row is found by its title.
        StandIn.tap(Center.row(Center.tab(64 to "Photo Check").requireView().findViewById(R.id.app_list), "Photo Check"))
        val screen = StandIn.next(MatchOrNotActivity::class.java)
        StandIn.until { screen.findViewById<View>(R.id.fl_add) != null }
        assertFalse(screen.findViewById<View>(R.id.btn_upload).isEnabled) // no photo yet
        // Both media permissions are granted before the tap on fl_add, which is expected to start
        // the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        StandIn.tap(screen.findViewById(R.id.fl_add))
        // The gallery's upload button hands the picked photo on; the editor then crops it.
        StandIn.pickInGallery(StandIn.started(GalleryActivity::class.java))
        // iv_upload on the editor sends the photo on.
        StandIn.tap(StandIn.next(EditPhotoActivity2::class.java).findViewById(com.ralrofen.common.R.id.iv_upload))
        // The picked photo replaces the add tile: iv_photo shown and fl_add hidden.
        StandIn.until { screen.findViewById<View>(R.id.iv_photo).isShown && !screen.findViewById<View>(R.id.fl_add).isShown }
        assertTrue(screen.findViewById<View>(R.id.iv_photo).isShown)
        StandIn.tap(screen.findViewById(R.id.btn_upload))
        StandIn.until { screen.findViewById<TextView>(R.id.et_match_not_image_sug)?.text?.isNotEmpty() == true }
        // The advice is checked against the byte count of the last entry in server.uploads, for
        // example a 3-byte upload must show "3 bytes".
        val upload = server.uploads.values.last()
        assertTrue(screen.findViewById<TextView>(R.id.et_match_not_image_sug).text.contains("${upload.bytes.size} bytes"))
    }
}
