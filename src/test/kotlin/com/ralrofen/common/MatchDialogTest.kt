/*
 * Shows a MatchDialog for a newly registered member, then pumps the main looper until the dialog's
 * private canChat flag turns true, and checks the user line it shows.
 */
package com.ralrofen.common

import android.widget.TextView
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.MatchDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** It's a match: the dialog shows the match and asks canChat whether a message may go. */
@RunWith(RobolectricTestRunner::class)
class MatchDialogTest {
    /**
     * Reads the private field by reflection; getDeclaredField throws NoSuchFieldException if the
     * field is renamed.
     */
    private fun canChat(d: MatchDialog) = MatchDialog::class.java.getDeclaredField("canChat").apply { isAccessible = true }.getBoolean(d)

    @Test
    fun canChatComesFromTheServer() {
        val bea = TestBackend.signUp("matchbea")
        // signUp also signs in, so the dialog runs in matchann's session while asking about
        // matchbea.
        TestBackend.signUp("matchann")
        val app = RuntimeEnvironment.getApplication()
        val withBea = MatchDialog(app, ListUserEntity(userId = bea.userId, username = "matchbea", age = 30), "Spark").apply { show() }
        TestBackend.awaitMain { canChat(withBea) }
        // The name is shown in upper case, followed by ", " and the age: matchbea, 30 becomes
        // "MATCHBEA, 30".
        assertEquals("MATCHBEA, 30", withBea.findViewById<TextView>(R.id.tvUserInfo).text.toString())
    }
}
