package com.ralrofen.user

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.user.activity.ChangeUsernameActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.StandIn

/** Job 76 (its username step): a free name is saved, a taken one is refused with the server's word. */
@RunWith(RobolectricTestRunner::class)
class ChangeUsernameTest {
    private fun View.texts(): List<TextView> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else listOfNotNull(this as? TextView)

    private fun rename(to: String): ChangeUsernameActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ChangeUsernameActivity::class.java).putExtra("EDIT_CURRENT_USERNAME", "old")
        val page = Robolectric.buildActivity(ChangeUsernameActivity::class.java, intent).setup().get()
        page.findViewById<EditText>(R.id.etName).setText(to)
        StandIn.tap(page.window.decorView.texts().first { it.text.toString().equals("save down", true) })
        return page
    }

    @Test
    fun aFreeNameIsSaved() {
        val me = UserBackend.signIn("cleo")
        val page = rename("cleo_new${me.id}")
        StandIn.until { page.isFinishing }
        assertEquals("cleo_new${me.id}", me.profile["username"])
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
