/*
 * Drives Edit profile's story sections: a lesson learned, volunteer work with a photo, and a
 * community recommendation with a type. Each is reached by tapping its entry row, filling the
 * page's field and saving. The test then checks the server profile and the ExpandableTextView that
 * shows the section. Save buttons and picker rows are found by their text through withText, which
 * walks the view tree depth first. Saving a recommendation shows a dialog offering to post it; the
 * second test taps its Continue and expects CompanionAddActivity.
 */
package com.ralrofen.user

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.module_center.recommend.EditRecommendCommunityActivity
import com.ralrofen.moment.ui.companion.CompanionAddActivity
import com.ralrofen.user.activity.EditMyVolunteerWorkActivity
import com.ralrofen.user.activity.EditProfileActivity
import com.ralrofen.user.activity.ShareYourStoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** From Edit profile's sections a member writes what they learned, their volunteer story (with a photo) and what they recommend to the community; all are kept in the profile, and the open page shows them. */
@RunWith(RobolectricTestRunner::class)
class StorySectionsTest {
    /**
     * Returns this view if it is a TextView whose whole text equals t; otherwise it searches
     * children in order and returns the first match, or null. Sport would not match Sports.
     */
    private fun View.withText(t: String): View? = if (this is TextView && text.toString() == t) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(t) } }

    @Test
    fun savesTheLessonAndTheVolunteerStory() {
        val account = UserBackend.signIn("vera")
        // Me > Edit profile, whose story sections open the pages (experience_condition, need_volunteer_work).
        fun editProfile() = StandIn.tap(StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_profile).requireView().findViewById(R.id.editProfileLayer))
            .let { StandIn.next(EditProfileActivity::class.java) }.also { edit -> StandIn.until { edit.findViewById<View>(R.id.clMyVolunteerWork) != null } }
        // editProfile builds a new main screen on each call, so calling it after a later sign-in
        // gives a page loaded for that session.
        val edit = editProfile()
        StandIn.tap(edit.findViewById(R.id.layout_experience))
        val share = StandIn.next(ShareYourStoryActivity::class.java)
        share.findViewById<EditText>(R.id.ce_text).setText("Patience pays off when you listen first.")
        StandIn.tap(share.findViewById(R.id.btnDone))
        // The profile is read only after the page starts finishing, once the save has had its
        // turn.
        StandIn.until { share.isFinishing }
        assertEquals("Patience pays off when you listen first.", account.profile["learnedFromExperience"])
        assertEquals("Patience pays off when you listen first.", edit.findViewById<ExpandableTextView>(R.id.tv_experience_content).originalText.toString())

        // The sentence is 44 characters with its trailing space; six copies make 264, and trim
        // drops the last space, giving 263 that must come back exactly.
        val story = "I help at the animal shelter every weekend. ".repeat(6).trim()
        StandIn.tap(edit.findViewById(R.id.clMyVolunteerWork))
        val volunteer = StandIn.next(EditMyVolunteerWorkActivity::class.java)
        volunteer.findViewById<EditText>(R.id.etVolunteer).setText(story)
        // A photo of the work, from the photo grid's add tile.
        UserBackend.galleryPick(volunteer, UserBackend.addTile(volunteer.findViewById(R.id.photos)))
        // The save view is found by its label_save_up text; the !! fails the test if no view
        // carries it.
        StandIn.tap(volunteer.window.decorView.withText(volunteer.getString(R.string.label_save_up))!!)
        StandIn.until { volunteer.isFinishing }
        // storyOfCharity is a map whose content holds the story and whose attachments list must
        // hold exactly one entry.
        assertEquals(story, (account.profile["storyOfCharity"] as Map<*, *>)["content"])
        val photo = (((account.profile["storyOfCharity"] as Map<*, *>)["attachments"] as List<*>).single() as Map<*, *>)["id"]
        // The attachment's id is looked up among the server's uploads under its lock, and its
        // owner must be this account.
        assertEquals(account.id, synchronized(UserBackend.server.lock) { UserBackend.server.uploads[photo]?.owner })
        assertEquals(story, edit.findViewById<ExpandableTextView>(R.id.volunteer_content).originalText.toString())

        // What they recommend to the community: the open page shows it and offers to post it.
        val tip = "The Saturday farmers market by the river: great coffee and friendly faces."
        val section = edit.findViewById<View>(R.id.layout_recommend_community)
        // The section must be shown with a height before it is tapped, so the tap reaches a
        // laid-out view.
        assertTrue(section.isShown && section.height > 0)
        StandIn.tap(section)
        val recommend = StandIn.next(EditRecommendCommunityActivity::class.java)
        recommend.findViewById<EditText>(R.id.etContent).setText(tip)
        // With its type, from the picker of the types the main screen loaded (has_companion_event).
        StandIn.tap(recommend.findViewById(com.ralrofen.module_center.R.id.ll_type))
        // The type picker opens as a popup window, reached through the application shadow's
        // latestPopupWindow and its recycler.
        val types = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(com.ralrofen.common.R.id.recycler)
        // The picker's rows are only tapped once it has children, since an empty recycler has none
        // to search.
        StandIn.until { types.childCount > 0 }
        // single fails if no row, or more than one, holds a Sports text.
        StandIn.tap((0 until types.childCount).map { types.getChildAt(it) }.single { it.withText("Sports") != null })
        StandIn.tap(recommend.window.decorView.withText(recommend.getString(com.ralrofen.common.R.string.label_save_down))!!)
        StandIn.until { recommend.isFinishing }
        // The saved section shows the type as a hashtag on its own first line, followed by the
        // tip: #Sports, a newline, then the text.
        assertEquals("#Sports\n$tip", edit.findViewById<ExpandableTextView>(R.id.tv_recommend_community_content).originalText.toString())
        // The offer dialog must be showing, with its message formatted from
        // label_recommend_community_type_post and the type name.
        assertTrue(ShadowDialog.getLatestDialog().run { isShowing && window!!.decorView.withText(edit.getString(com.ralrofen.common.R.string.label_recommend_community_type_post, "Sports")) != null })
        // Signed in again, Edit profile shows the type as the board does.
        StandIn.signIn(account)
        assertEquals("#Sports\n$tip", editProfile().findViewById<ExpandableTextView>(R.id.tv_recommend_community_content).originalText.toString())
    }

    /** The offer to post a saved recommendation to the community opens the post page on its Continue. */
    @Test
    fun continueOpensThePostPage() {
        UserBackend.signIn("vida")
        val edit = StandIn.tap(StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_profile).requireView().findViewById(R.id.editProfileLayer))
            .let { StandIn.next(EditProfileActivity::class.java) }.also { edit -> StandIn.until { edit.findViewById<View>(R.id.clMyVolunteerWork) != null } }
        StandIn.tap(edit.findViewById(R.id.layout_recommend_community))
        val recommend = StandIn.next(EditRecommendCommunityActivity::class.java)
        recommend.findViewById<EditText>(R.id.etContent).setText("The Saturday farmers market by the river.")
        StandIn.tap(recommend.findViewById(com.ralrofen.module_center.R.id.ll_type))
        val types = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(com.ralrofen.common.R.id.recycler)
        StandIn.until { types.childCount > 0 }
        StandIn.tap((0 until types.childCount).map { types.getChildAt(it) }.single { it.withText("Sports") != null })
        StandIn.tap(recommend.window.decorView.withText(recommend.getString(com.ralrofen.common.R.string.label_save_down))!!)
        // Waits until the page is finishing and the offer dialog is showing, because the dialog is
        // tapped next.
        StandIn.until { recommend.isFinishing && ShadowDialog.getLatestDialog()?.isShowing == true }
        // Continue is found by its label_continue text in the dialog's window.
        StandIn.tap(ShadowDialog.getLatestDialog().window!!.decorView.withText(edit.getString(com.ralrofen.common.R.string.label_continue))!!)
        StandIn.started(CompanionAddActivity::class.java)
    }
}
