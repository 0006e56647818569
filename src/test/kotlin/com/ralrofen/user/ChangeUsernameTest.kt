package com.ralrofen.user

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Job 76 (its username step, and the crop guide of Edit profile): a free name is saved, a taken one is refused with the server's word. */
@RunWith(RobolectricTestRunner::class)
class ChangeUsernameTest {
    private fun View.texts(): List<TextView> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else listOfNotNull(this as? TextView)

    private fun rename(to: String, page: ChangeUsernameActivity = Robolectric.buildActivity(ChangeUsernameActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ChangeUsernameActivity::class.java).putExtra("EDIT_CURRENT_USERNAME", "old")).setup().get()): ChangeUsernameActivity {
        page.findViewById<EditText>(R.id.etName).setText(to)
        StandIn.tap(page.window.decorView.texts().first { it.text.toString().equals("save down", true) })
        return page
    }

    /** Me > Edit profile: the crop guide shows on the first visit (its close shuts it), not on the next; the username row renames. */
    @Test
    fun aFreeNameIsSaved() {
        val me = UserBackend.account("cleo", "member" to 1)
        UserBackend.photos(me, 1)
        val tab = StandIn.tab(StandIn.main(me), com.ralrofen.common.R.id.navigation_profile).requireView()
        fun visit() = StandIn.tap(tab.findViewById(R.id.editProfileLayer)).let { StandIn.next(EditProfileActivity::class.java) }
        val edit = visit()
        StandIn.until { ShadowDialog.getLatestDialog() is CropGuideDialog }
        val guide = ShadowDialog.getLatestDialog()
        StandIn.tap(guide.findViewById(R.id.iv_close))
        assertFalse(guide.isShowing)
        StandIn.tap(edit.findViewById(R.id.pc_username))
        val page = rename("cleo_new${me.id}", StandIn.next(ChangeUsernameActivity::class.java))
        StandIn.until { page.isFinishing }
        assertEquals("cleo_new${me.id}", me.profile["username"])
        edit.onBackPressed()
        visit(); StandIn.settle()
        assertEquals(listOf(guide), ShadowDialog.getShownDialogs().filterIsInstance<CropGuideDialog>())
    }

    @Test
    fun aTakenNameIsRefused() {
        val other = UserBackend.signIn("dora")
        val me = UserBackend.signIn("edda")
        val page = rename(other.profile["username"] as String)
        StandIn.until { StandIn.toast() != null }
        assertFalse(page.isFinishing)
        assertEquals(true, (me.profile["username"] as String).startsWith("edda"))
    }
}
