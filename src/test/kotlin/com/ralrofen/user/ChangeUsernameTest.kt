/*
 * Drives the edit-profile flow through the running app. The profile tab opens the edit page, and
 * its rows open the username page, the date and gender dialogs and an occupation wizard. Each test
 * then checks the outcome in the backend's profile map, in UserManager's user or in what the
 * reopened page shows. The helper rename fills in and saves a username page, either one it is
 * given or a fresh one, and returns it so callers can wait for it to finish. theEditorsSave
 * shadows Jobs and counts its queue before and after the wizard closes.
 */
package com.ralrofen.user

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.datepicker.DatePickerDialog
import com.ralrofen.user.infoStuff.DelegationDismissDialog
import com.ralrofen.user.activity.ChangeUsernameActivity
import com.ralrofen.user.activity.EditProfileActivity
import com.ralrofen.user.dialog.CropGuideDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import start.StandIn
import start.tapRow

/**
 * Edit profile: the crop guide shows on the first visit; a free username is saved, a taken one is refused with
 * the server's word; the editors save through the queued work the system runs, and the page opened again shows what was saved.
 */
@RunWith(RobolectricTestRunner::class)
class ChangeUsernameTest {
    /**
     * Collects every TextView under this view, depth first and in child order. Buttons and edit
     * fields count too, being TextViews, and a plain view that is neither yields nothing.
     */
    private fun View.texts(): List<TextView> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else listOfNotNull(this as? TextView)

    /**
     * The default page is built only when no page is passed, and is started with
     * EDIT_CURRENT_USERNAME set to a current name.
     */
    private fun rename(to: String, page: ChangeUsernameActivity = Robolectric.buildActivity(ChangeUsernameActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ChangeUsernameActivity::class.java).putExtra("EDIT_CURRENT_USERNAME", "old")).setup().get()): ChangeUsernameActivity {
        page.findViewById<EditText>(R.id.etName).setText(to)
        // The save control is found by its text, ignoring case; if no view shows that text, first
        // throws and the test fails here.
        StandIn.tap(page.window.decorView.texts().first { it.text.toString().equals("save down", true) })
        return page
    }

    /** Me > Edit profile: the crop guide shows on the first visit (its close shuts it), not on the next; the username row renames. */
    @Test
    fun aFreeNameIsSaved() {
        val me = UserBackend.account("cleo", "member" to 1)
        UserBackend.photos(me, 1)
        val tab = StandIn.tab(StandIn.main(me), com.ralrofen.common.R.id.navigation_profile).requireView()
        // Each call taps the tab's edit entry again and takes the next EditProfileActivity, so a
        // second call is a fresh visit.
        fun visit() = StandIn.tap(tab.findViewById(R.id.editProfileLayer)).let { StandIn.next(EditProfileActivity::class.java) }
        val edit = visit()
        StandIn.until { ShadowDialog.getLatestDialog() is CropGuideDialog }
        val guide = ShadowDialog.getLatestDialog()
        StandIn.tap(guide.findViewById(R.id.iv_close))
        assertFalse(guide.isShowing)
        // The five rows must carry these titles in exactly this order.
        assertEquals(listOf("Username", "Birthday", "Gender", "Astrological sign", "Occupation"), listOf(R.id.pc_username, R.id.pc_birthday, R.id.pc_gender,
            R.id.pc_sign, R.id.pc_occupation).map { edit.findViewById<View>(it).findViewById<TextView>(com.ralrofen.common.R.id.tv_profile_item_title).text.toString() })
        StandIn.tap(edit.findViewById(R.id.pc_username))
        // The new name ends with the account's id, tying it to this account.
        val page = rename("cleo_new${me.id}", StandIn.next(ChangeUsernameActivity::class.java))
        StandIn.until { page.isFinishing }
        assertEquals("cleo_new${me.id}", me.profile["username"])
        // Back out and visit again; the list of shown crop guides must still hold only the first
        // one, so a second showing would make it two long.
        edit.onBackPressed()
        visit(); StandIn.settle()
        assertEquals(listOf(guide), ShadowDialog.getShownDialogs().filterIsInstance<CropGuideDialog>())
    }

    @Test
    fun aTakenNameIsRefused() {
        val other = UserBackend.signIn("dora")
        val me = UserBackend.signIn("edda")
        // The name tried is the one already held by dora's profile.
        val page = rename(other.profile["username"] as String)
        StandIn.until { StandIn.toast() != null }
        assertFalse(page.isFinishing)
        // Only the prefix is checked: the name must still be edda's, not dora's.
        assertEquals(true, (me.profile["username"] as String).startsWith("edda"))
    }

    /** Birthday and gender are changed (once each), occupation picked in the wizard and the wizard closed with Back. */
    @Test
    @Config(shadows = [Jobs::class])
    fun theEditorsSave() {
        UserBackend.signIn("fern", "gender" to 1, "birthday" to "1990-05-12")
        val tab = StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_profile)
        fun open() = StandIn.tap(tab.requireView().findViewById(R.id.editProfileLayer)).let { StandIn.next(EditProfileActivity::class.java) }
            .also { p -> StandIn.until { p.findViewById<View>(R.id.pc_occupation)?.isShown == true } }
        var edit = open()
        // row reads the edit variable on each call, so after edit is reassigned below it looks in
        // the reopened page.
        fun row(id: Int) = edit.findViewById<View>(id)
        fun tapText(t: String) = StandIn.tap(ShadowDialog.getLatestDialog().window!!.decorView.texts().first { it.text.toString() == t })
        // Birthday and gender each open a dialog first, whose CONTINUE leads on to the picker.
        StandIn.tap(row(R.id.pc_birthday)); tapText("CONTINUE")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            (datePicker.getChildAt(0) as android.widget.DatePicker).updateDate(1994, 2, 20)
            StandIn.tap(getButton(DialogInterface.BUTTON_POSITIVE))
        }
        StandIn.tap(row(R.id.pc_gender)); tapText("CONTINUE")
        // Row 1 of the gender list is the choice the reopened row later shows as "Man".
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(com.ralrofen.common.R.id.recycler).tapRow(1)
        StandIn.tap(row(R.id.pc_occupation).findViewById(com.ralrofen.common.R.id.clickView))
        StandIn.until { ShadowDialog.getLatestDialog() is DelegationDismissDialog }
        val wizard = ShadowDialog.getLatestDialog()
        StandIn.until { wizard.window!!.decorView.texts().any { it.text.toString() == "Engineer" && it.isShown } }
        // Climbs from the Engineer text to the view whose parent is the RecyclerView, the list row
        // itself, and taps that so the row's own click handling runs.
        StandIn.tap(generateSequence<View>(wizard.window!!.decorView.texts().first { it.text.toString() == "Engineer" }) { it.parent as? View }.first { it.parent is RecyclerView })
        val pager = wizard.findViewById<ViewPager2>(R.id.vp_info)
        StandIn.until { pager.currentItem == 1 }
        // The queue size just before Back; closing the wizard must add exactly one job.
        val queued = Jobs.queued.size
        wizard.onBackPressed()
        StandIn.until { !wizard.isShowing }; StandIn.settle()
        assertEquals(queued + 1, Jobs.queued.size)

        // Occupation 2 is what picking Engineer must store, and each changed count of 1 records
        // the single change made to birthday and gender.
        StandIn.until { UserManager.getInstance().user?.run { occupation == 2L && changedGender == 1 && changedBirthday == 1 } == true }
        edit.finish()
        edit = open()
        fun content(id: Int) = row(id).findViewById<TextView>(com.ralrofen.common.R.id.tv_profile_item_content).text.toString()
        assertEquals(listOf("Mar 20, 1994", "Man", "Engineer"), listOf(content(R.id.pc_birthday), content(R.id.pc_gender), content(R.id.pc_occupation)))
        // Once changed, the birthday and gender rows hide their arrow.
        assertFalse(row(R.id.pc_birthday).findViewById<View>(com.ralrofen.common.R.id.iv_profile_item_arrow).isShown)
        assertFalse(row(R.id.pc_gender).findViewById<View>(com.ralrofen.common.R.id.iv_profile_item_arrow).isShown)
    }
}
