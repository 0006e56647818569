package com.ralrofen.message

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Account
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.router.goProfile
import com.ralrofen.message.activity.PrivateNotesActivity
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.profile.adapter.UserProfileBaseAdapter
import com.ralrofen.common.dialog.CustomAlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn
import start.tapRow

/** The private-note row of another member's profile opens my note on them; a note typed there is saved for them and the screen closes. */
@RunWith(RobolectricTestRunner::class)
class PrivateNotesTest {
    private fun View.textViews(): List<TextView> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).textViews() } else listOfNotNull(this as? TextView)

    /** Signed in as a new member, the notes screen opened from another member's profile, its note typed; both members. */
    private fun typedNote(): Triple<PrivateNotesActivity, Account, Account> {
        val (me, _) = MessageBackend.account("me")
        val (other, _) = MessageBackend.account("other")
        MessageBackend.session(me)
        goProfile(other.id, from = "Browse")
        val rv = StandIn.next(UserProfileActivity::class.java).findViewById<RecyclerView>(com.ralrofen.profile.R.id.rvProfile)
        fun noteRow() = (rv.adapter as BaseQuickAdapter<*, *>).data.indexOf(UserProfileBaseAdapter.TYPE_PRIVATE_NOTE)
        StandIn.until { noteRow() >= 0 }
        rv.tapRow(noteRow())
        val activity = StandIn.next(PrivateNotesActivity::class.java)

        StandIn.until { activity.findViewById<View>(R.id.lnlLoading).visibility == View.GONE }
        activity.findViewById<EditText>(R.id.etNote).setText("Met at the gallery")
        return Triple(activity, me, other)
    }

    @Test
    fun savedNoteReachesTheServerAndClosesTheScreen() {
        val (activity, me, other) = typedNote()
        val save = activity.window.decorView.textViews().first { it.text.toString().equals("save", true) }
        assertTrue(save.isEnabled)
        StandIn.tap(save)
        StandIn.until { activity.isFinishing }

        assertEquals("Met at the gallery", MessageBackend.server.notes[me.id to other.id])
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backWithAnUnsavedNoteAsksBeforeLeaving() {
        val (activity, _, _) = typedNote()
        activity.onBackPressed()
        StandIn.settle()

        // The unsaved note is not lost at once: the save prompt shows over the open screen.
        assertFalse(activity.isFinishing)
        assertTrue((ShadowDialog.getLatestDialog() as? CustomAlertDialog)?.isShowing == true)
    }
}
