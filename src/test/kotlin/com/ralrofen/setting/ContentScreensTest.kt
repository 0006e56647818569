package com.ralrofen.setting

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.setting
import com.ralrofen.message.activity.ReportHistoryMessageActivity
import com.ralrofen.payment.PaymentBackend
import com.ralrofen.payment.activity.PaymentActivity
import com.ralrofen.setting.activity.CustomizedWinkActivity
import com.ralrofen.setting.activity.PrivateNoteActivity
import com.ralrofen.setting.activity.ReportActivity
import com.ralrofen.setting.activity.SetAutoMessageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.StandIn
import com.ralrofen.common.R as CommonR

/** Reporting a member, auto-reply messages, customized winks, the private notes list. */
@RunWith(RobolectricTestRunner::class)
class ContentScreensTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    /**
     * Read through SettingBackend on each use, so it returns whatever server StandIn currently
     * holds.
     */
    private val server get() = SettingBackend.server

    @Test
    fun reportWithAReasonReachesTheServer() {
        val me = SettingBackend.signIn()
        // server.nextId() makes the address unique, so this account is new to the shared server.
        val other = StandIn.account("rude${server.nextId()}@example.com")
        val intent = Intent(RuntimeEnvironment.getApplication(), ReportActivity::class.java).putExtra("user_id", other.id)
        // setup() takes the activity through create, start and resume, so its views exist for the
        // taps below.
        val screen = Robolectric.buildActivity(ReportActivity::class.java, intent).setup().get()
        // A reason is checked before sending; aReportWithoutAReasonIsNotSent shows the send is
        // refused without one.
        StandIn.tap(screen.findViewById(R.id.cb_check))
        StandIn.tap(screen.findViewById(R.id.btn_send_report))
        // The report request is asynchronous, so the test polls the server; last() then picks this
        // member's newest report in case several exist.
        StandIn.until { server.reports.any { it["reporter"] == me.id } }
        val report = server.reports.last { it["reporter"] == me.id }
        assertEquals(other.id, report["userId"])
        // The reason chosen by the tapped box arrives as commentId, sent as a string.
        assertEquals("1", report["commentId"])
    }

    @Test
    fun aNewAutoReplyIsSavedAndChosen() {
        val me = SettingBackend.signIn(gold = true)
        val screen = Robolectric.buildActivity(SetAutoMessageActivity::class.java).setup().get()
        StandIn.tap(screen.findViewById(R.id.tv_add))
        // The typed text holds doubled and tripled spaces, which the assertion below expects
        // collapsed to single spaces.
        SettingBackend.dialog().findViewById<EditText>(CommonR.id.et_content).setText("Busy  now, back   soon")
        StandIn.tap(SettingBackend.dialog().findViewById(CommonR.id.btnDone))
        // Waits until the first auto message the server keeps for this member has status 1, which
        // the test treats as the chosen one.
        StandIn.until { server.setting.autoMessages[me.id]?.firstOrNull()?.get("status") == 1 }
        assertEquals("Busy now, back soon", server.setting.autoMessages[me.id]!!.first()["content"])
        // Saving also turns the member's auto-reply flag on in the profile.
        assertEquals(1, me.profile["openAutoReplyMsg"])
    }

    @Test
    fun aCustomizedWinkIsAddedFromTheHub() {
        val me = SettingBackend.signIn()
        // The purchase is followed by opening the upgrade page from the Me tab's banner and
        // waiting for that page to finish.
        PaymentBackend.buy("premium_3m") // 3 months, verified by the upgrade page the Me tab opens
        StandIn.tap(StandIn.tab(StandIn.main(), CommonR.id.navigation_profile).requireView().findViewById(com.ralrofen.user.R.id.tvBannerUpgrade))
        StandIn.next(PaymentActivity::class.java).let { StandIn.until { it.isFinishing } }
        val screen = SettingBackend.open(SettingBackend.hub(), R.id.customWink, CustomizedWinkActivity::class.java)
        // btnAdd shows only once the page has loaded, so the checks below run after that.
        StandIn.until { screen.findViewById<View>(R.id.btnAdd).isShown }
        assertFalse(screen.findViewById<View>(R.id.tvUpgrade).isShown) // a paying member is offered no upgrade
        StandIn.tap(screen.findViewById(R.id.btnAdd))
        SettingBackend.dialog().findViewById<EditText>(R.id.etContent).setText("Hello there, nice profile")
        StandIn.tap(SettingBackend.dialog().findViewById(R.id.send))
        StandIn.until { server.setting.winks[me.id] != null }
        // single() also fails if more than one wink was stored for this member.
        assertEquals("Hello there, nice profile", server.setting.winks[me.id]!!.single()["content"])
    }

    @Test
    fun deletingAPrivateNoteRemovesItOnTheServer() {
        val me = SettingBackend.signIn()
        val other = StandIn.account("noted${server.nextId()}@example.com")
        // Seeds the note directly, under the server's lock, keyed by the pair (member, noted
        // member).
        synchronized(server.lock) { server.notes[me.id to other.id] = "Likes hiking" }
        val screen = SettingBackend.open(SettingBackend.hub(), R.id.privateNote, PrivateNoteActivity::class.java)
        // Waits until a note row with a delete icon exists in the list.
        StandIn.until { screen.findViewById<View>(R.id.iv_delete) != null }
        assertEquals("Likes hiking", screen.findViewById<TextView>(R.id.tv_note_content).text.toString())
        StandIn.tap(screen.findViewById(R.id.iv_delete))
        // Deleting asks first; btn_right is the dialog's confirm.
        StandIn.tap(SettingBackend.dialog().findViewById(CommonR.id.btn_right))
        StandIn.until { server.notes[me.id to other.id] == null }
        assertNull(server.notes[me.id to other.id])
    }

    @Test
    fun aReportWithoutAReasonIsNotSent() {
        val me = SettingBackend.signIn()
        // No reason box is checked before the send below.
        val intent = Intent(RuntimeEnvironment.getApplication(), ReportActivity::class.java).putExtra("user_id", StandIn.account("x${server.nextId()}@example.com").id)
        val screen = Robolectric.buildActivity(ReportActivity::class.java, intent).setup().get()
        StandIn.tap(screen.findViewById(R.id.btn_send_report))
        // Polls until the toast text is the select-report-type string.
        StandIn.until { StandIn.toast() == screen.getString(CommonR.string.select_report_type) }
        assertEquals(screen.getString(CommonR.string.select_report_type), StandIn.toast())
        // none() confirms that nothing from this member reached the server.
        assertTrue(server.reports.none { it["reporter"] == me.id })
    }

    @Test
    fun theChatsToPickForAReportShowAStickerAndABoltPhotoHeSent() {
        val me = SettingBackend.signIn()
        val other = StandIn.account("rude${server.nextId()}@example.com")
        // Delivers two messages from the other member to me, with different type_id values, under
        // the server's lock.
        synchronized(server.lock) {
            server.deliver(other, me.id, null, mapOf("type" to "say", "type_id" to 11, "message" to "wave"))
            server.deliver(other, me.id, null, mapOf("type" to "say", "type_id" to 22, "message" to "photo"))
        }
        // user_info carries the other member as JSON, and is_show_chats is set for the Chats row
        // the test taps next.
        val intent = Intent(RuntimeEnvironment.getApplication(), ReportActivity::class.java).putExtra("user_id", other.id)
            .putExtra("user_info", "{\"userId\":\"${other.id}\"}").putExtra("is_show_chats", true)
        val screen = Robolectric.buildActivity(ReportActivity::class.java, intent).setup().get()
        StandIn.tap(screen.findViewById(R.id.chats))
        // The picker opened by that tap lists the delivered messages in rv_list.
        val chats = StandIn.next(ReportHistoryMessageActivity::class.java).findViewById<RecyclerView>(CommonR.id.rv_list)
        // Rows 0 and 1 are the two delivered messages; each is scrolled into place and must lay
        // out with a height above zero.
        for (row in 0..1) {
            chats.scrollToPosition(row)
            // A missing view holder counts as height 0, so the wait continues until the row is
            // bound and measured.
            StandIn.until { (chats.findViewHolderForAdapterPosition(row)?.itemView?.height ?: 0) > 0 }
            assertTrue(chats.findViewHolderForAdapterPosition(row)!!.itemView.isShown)
        }
    }
}
