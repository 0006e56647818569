package com.ralrofen.message

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.message.activity.PrivateNotesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 37: a private note typed on another member is saved for them and the screen closes. */
@RunWith(RobolectricTestRunner::class)
class PrivateNotesTest {
    private fun View.textViews(): List<TextView> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).textViews() } else listOfNotNull(this as? TextView)

    @Test
    fun savedNoteReachesTheServerAndClosesTheScreen() {
        val (me, _) = MessageBackend.account("me")
        val (other, _) = MessageBackend.account("other")
        MessageBackend.session(me)
        val intent = Intent(RuntimeEnvironment.getApplication(), PrivateNotesActivity::class.java).putExtra("OTHER_USER_ID", other.id)
        val activity = Robolectric.buildActivity(PrivateNotesActivity::class.java, intent).setup().get()

        MessageBackend.waitFor { activity.findViewById<View>(R.id.lnlLoading).visibility == View.GONE }
        activity.findViewById<EditText>(R.id.etNote).setText("Met at the gallery")
        val save = activity.window.decorView.textViews().first { it.text.toString().equals("save", true) }
        assertTrue(save.isEnabled)
        // The click guard drops clicks within 500 ms of clock zero; a device's clock is far past that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        save.performClick()
        MessageBackend.waitFor { activity.isFinishing }

        assertEquals("Met at the gallery", MessageBackend.server.notes[me.id to other.id])
        assertTrue(activity.isFinishing)
    }
}
