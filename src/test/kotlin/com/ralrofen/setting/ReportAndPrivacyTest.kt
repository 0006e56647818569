package com.ralrofen.setting

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import backend.setting
import com.ralrofen.setting.activity.ReportChatRoomActivity
import com.ralrofen.setting.adapter.PrivacyItemAdapter
import com.ralrofen.common.widget.RightCheckItem
import com.ralrofen.setting.activity.SuspendFeedbackActivity
import com.ralrofen.sign.activity.AccountSuspendedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.StandIn

/** Privacy switches, reporting a chat-room message, and a suspended member's appeal. */
@RunWith(RobolectricTestRunner::class)
class ReportAndPrivacyTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    /**
     * Resolved through SettingBackend on every use.
     */
    private val server get() = SettingBackend.server

    @Test
    fun hidingTheTravelLocationIsStored() {
        val me = SettingBackend.signIn()
        val hub = SettingBackend.hub()
        StandIn.tap(hub.findViewById(R.id.privacy))
        // Both lookups use ?., so the wait keeps polling while the privacy list or its first check
        // row is not there yet.
        StandIn.until { hub.findViewById<RecyclerView>(R.id.profile_recycler)?.findViewById<View>(R.id.check_item) != null }
        // findViewById returns the first check_item in the list, the row this test expects to
        // store hidden_current_location.
        StandIn.tap(hub.findViewById<RecyclerView>(R.id.profile_recycler).findViewById(R.id.check_item))
        StandIn.until { me.settings["hidden_current_location"] != null }
        // The server keeps the switch as the string "1".
        assertEquals("1", me.settings["hidden_current_location"])
    }

    /** The privacy page's row "Show me only to people I liked" (liked-only, 3), once it shows. */
    private fun likedOnly(): RightCheckItem {
        // Opens a new hub on each call, so a call made after signing in again reads the switch
        // from a fresh profile load.
        val hub = SettingBackend.hub()
        StandIn.tap(hub.findViewById(R.id.privacy))
        // The elvis operator binds tighter than >, so a missing list or adapter counts as zero
        // rows and the wait goes on.
        StandIn.until { hub.findViewById<RecyclerView>(R.id.profile_recycler)?.adapter?.itemCount ?: 0 > 0 }
        val list = hub.findViewById<RecyclerView>(R.id.profile_recycler)
        // Picks the row by its request key and its yes value 3 rather than by position in the
        // list.
        val row = (list.adapter as PrivacyItemAdapter).data.indexOfFirst { it.requestKey == "hidden_except_liked" && it.yesValue == 3L }
        list.scrollToPosition(row)
        // The holder exists only after the scroll has laid the row out.
        StandIn.until { list.findViewHolderForAdapterPosition(row) != null }
        return list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById(R.id.check_item)
    }

    @Test
    fun showingMeOnlyToThoseILikedIsKept() {
        // gold = true makes the member a paying one.
        val me = SettingBackend.signIn(gold = true)
        StandIn.tap(likedOnly())
        StandIn.until { me.settings["hidden_except_liked"] != null }
        // Signing the same account in again reloads the profile, so the checked state below comes
        // from the server.
        SettingBackend.signIn(me) // a fresh profile load
        assertTrue(likedOnly().isChecked)
    }

    @Test
    fun aChatRoomMessageIsReportedWithItsRoom() {
        val me = SettingBackend.signIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), ReportChatRoomActivity::class.java)
            .putExtra("chatroom_ID", "room-7").putStringArrayListExtra("itemSelectList", arrayListOf("m41"))
        val screen = Robolectric.buildActivity(ReportChatRoomActivity::class.java, intent).setup().get()
        // A reason is checked before sending.
        StandIn.tap(screen.findViewById(R.id.cb_check))
        StandIn.tap(screen.findViewById(R.id.btn_send_report))
        StandIn.until { server.reports.any { it["reporter"] == me.id } }
        val report = server.reports.last { it["reporter"] == me.id }
        assertEquals("room-7", report["chatRoomId"])
        assertEquals("m41", report["messageEvidenceId"])
        assertEquals("1", report["commentId"]) // the first reason that the chat-room report keeps
    }

    /** The appeal page as a suspended member reaches it: the login screen's sign-in, then the suspended page's Contact us. */
    private fun appeal(email: String): SuspendFeedbackActivity {
        // Marks the new account suspended, under the server's lock, before it logs in.
        StandIn.account(email).apply { synchronized(server.lock) { suspended = true } } // suspended by the operator
        // Drops any captcha left from an earlier appeal, so each test's waits on captchas see only
        // the one issued for this form.
        synchronized(server.lock) { server.setting.captchas.remove("") }
        // The same password the other tests type as a member's current one.
        StandIn.logIn(email, "secret1")
        // The suspended page's btnContinue leads to the appeal form returned below.
        StandIn.tap(StandIn.next(AccountSuspendedActivity::class.java).findViewById(com.ralrofen.common.R.id.btnContinue))
        return StandIn.next(SuspendFeedbackActivity::class.java)
    }

    @Test
    fun anAppealNeedsTheCaptchaShown() {
        val email = "kim${server.nextId()}@example.org"
        val screen = appeal(email)
        val image = screen.findViewById<ImageView>(R.id.captcha_code)
        // Waits for the captcha to be issued and for its image to be drawn and visible before the
        // form is filled.
        StandIn.until { server.setting.captchas[""] != null && image.drawable != null && image.isShown }
        screen.findViewById<EditText>(R.id.details).setText("My account was suspended by mistake")
        // Types the code the server issued, read straight from its captcha map.
        screen.findViewById<EditText>(R.id.captcha).setText(server.setting.captchas[""])
        StandIn.tap(screen.findViewById(R.id.send))
        // The feedback list grows asynchronously; the match is by the account's email.
        StandIn.until { server.setting.feedback.any { it["email"] == email } }
        assertTrue(server.setting.feedback.any { it["email"] == email && it["content"] == "My account was suspended by mistake" })
    }

    @Test
    fun aWrongCaptchaKeepsTheAppealBack() {
        val email = "lee${server.nextId()}@example.org"
        val screen = appeal(email)
        StandIn.until { server.setting.captchas[""] != null }
        screen.findViewById<EditText>(R.id.details).setText("Please look again")
        // Prefixing digits makes the typed code longer than, and so different from, the issued
        // one.
        screen.findViewById<EditText>(R.id.captcha).setText("0000" + server.setting.captchas[""])
        StandIn.tap(screen.findViewById(R.id.send))
        StandIn.until { StandIn.toast() == "The verification code is incorrect." }
        assertEquals("The verification code is incorrect.", StandIn.toast())
        // No feedback may be stored under this account's email after the rejected code.
        assertTrue(server.setting.feedback.none { it["email"] == email })
    }

    @Test
    fun anAppealGoesToTheEmailTyped() {
        val email = "ray${server.nextId()}@example.org"
        val typed = "ray.reach${server.nextId()}@example.org"
        val screen = appeal(email)
        StandIn.until { server.setting.captchas[""] != null }
        // An address typed in the form replaces the account's own one in the stored feedback.
        screen.findViewById<EditText>(R.id.your_email).setText(typed)
        screen.findViewById<EditText>(R.id.details).setText("Please reach me at my other address")
        screen.findViewById<EditText>(R.id.captcha).setText(server.setting.captchas[""])
        StandIn.tap(screen.findViewById(R.id.send))
        StandIn.until { server.setting.feedback.any { it["content"] == "Please reach me at my other address" } }
        // Looked up by content, since the stored email is the typed address, not the account's.
        assertEquals(typed, server.setting.feedback.last { it["content"] == "Please reach me at my other address" }["email"])
    }

    @Test
    fun backOnAnUntouchedAppealClosesIt() {
        val screen = appeal("sam${server.nextId()}@example.org")
        // Back with nothing typed finishes the form at once.
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }
}
