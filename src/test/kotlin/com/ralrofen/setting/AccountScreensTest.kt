/*
 * Each test signs in through SettingBackend, opens the settings hub, and reaches a screen either
 * by a hub row id or by the disable-or-delete dialog. It acts there and checks
 * SettingBackend.server, the account's disabled flag or SPUtils. SettingBackend.dialog() is called
 * again at each step because the dialog on top changes as the flow moves on. The backend is
 * started once for the class.
 */
package com.ralrofen.setting

import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.ralrofen.setting.SettingBackend.text
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.setting.activity.BlockListActivity
import com.ralrofen.setting.activity.DeleteAccountActivity
import com.ralrofen.setting.activity.DeleteAccountConfirmActivity
import com.ralrofen.setting.activity.DisableAccountActivity
import com.ralrofen.setting.activity.FontSizeSetActivity
import com.ralrofen.setting.activity.ResetPassesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn
import java.time.LocalDate
import com.ralrofen.common.R as CommonR

/** Screens the settings hub opens for the account. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * Runs once before any test of the class, so all tests share one started backend.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @Test
    fun unblockingFromTheBlockListReachesTheServer() {
        val me = SettingBackend.signIn()
        val other = StandIn.account("blocked${SettingBackend.server.nextId()}@example.com")
        // The profile fields and the block are written together under the server lock.
        synchronized(SettingBackend.server.lock) {
            // A birthday exactly 30 years before today makes the shown age 30.
            other.profile["gender"] = 1; other.profile["birthday"] = LocalDate.now().minusYears(30).toString()
            SettingBackend.server.blocks[me.id to other.id] = ""
        }
        val list = SettingBackend.open(SettingBackend.hub(), R.id.blockUser, BlockListActivity::class.java)
        StandIn.until { list.findViewById<View>(R.id.btUnblock) != null }
        assertEquals(other.profile["username"], list.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("30, W, ", list.findViewById<TextView>(R.id.tvAgeAndRegion).text.toString()) // age, gender, (no) place
        StandIn.tap(list.findViewById(R.id.btUnblock))
        StandIn.until { (me.id to other.id) !in SettingBackend.server.blocks }
        assertTrue((me.id to other.id) !in SettingBackend.server.blocks)
    }

    /** Disabling asks for the password first; signing in again on the login screen offers to bring the account back, once its agreement is ticked. */
    @Test
    fun aDisabledAccountIsBroughtBackOnSigningIn() {
        val me = SettingBackend.signIn()
        val hub = SettingBackend.hub()
        StandIn.tap(hub.findViewById(R.id.disable_or_delete_account))
        SettingBackend.dialog().findViewById<EditText>(R.id.password).setText("secret1")
        // btn_no submits the password; only a correct one brings up the disable and delete
        // choices.
        StandIn.tap(SettingBackend.dialog().findViewById(R.id.btn_no))
        StandIn.until { SettingBackend.dialog().findViewById<View>(R.id.disable_account) != null }
        StandIn.tap(SettingBackend.dialog().findViewById(R.id.disable_account))
        val screen = StandIn.next(DisableAccountActivity::class.java)
        StandIn.tap(screen.findViewById(R.id.confirm))
        // Checks that the splash screen was started, which follows the sign-out.
        StandIn.started(com.ralrofen.sign.activity.SplashActivity::class.java) // signed out once the server disabled it
        assertTrue(me.disabled)
        StandIn.logIn(me.email, me.password)
        StandIn.until { SettingBackend.dialog().findViewById<View>(CommonR.id.llAgree)?.isShown == true }
        // Continue waits for the agreement to be ticked.
        assertFalse(SettingBackend.dialog().findViewById<View>(CommonR.id.btn_yes).isEnabled)
        // Ticking the agreement is what enables btn_yes, as the checks before and after show.
        StandIn.tap(SettingBackend.dialog().findViewById(CommonR.id.llAgree))
        assertTrue(SettingBackend.dialog().findViewById<View>(CommonR.id.btn_yes).isEnabled)
        StandIn.tap(SettingBackend.dialog().findViewById(CommonR.id.btn_yes))
        StandIn.started(com.ralrofen.main.activity.MainActivity::class.java)
        assertFalse(me.disabled)
    }

    @Test
    fun aLargerFontIsKeptAfterConfirming() {
        SettingBackend.signIn()
        val screen = SettingBackend.open(SettingBackend.hub(), R.id.fontSize, FontSizeSetActivity::class.java)
        // Progress 3 is stored as a scale of 1.25 once confirmed, against the default of 1.0.
        screen.findViewById<SeekBar>(R.id.fsv_font_size).progress = 3
        StandIn.tap(screen.window.decorView.text("Done"))
        // btn_left of the confirm dialog keeps the new size.
        StandIn.tap(SettingBackend.dialog().findViewById(CommonR.id.btn_left))
        assertEquals(1.25f, SPUtils.getInstance().getFloat("FONT_USER_SET_CONFIG", 1.0f))
    }

    @Test
    fun resetPassesClearsThePassedMembers() {
        val me = SettingBackend.signIn()
        val other = StandIn.account("passed${SettingBackend.server.nextId()}@example.com")
        // The pass is added under the lock before the screen opens.
        synchronized(SettingBackend.server.lock) { SettingBackend.server.passes.add(me.id to other.id) }
        val screen = SettingBackend.open(SettingBackend.hub(), R.id.resetPasses, ResetPassesActivity::class.java)
        StandIn.tap(screen.findViewById(R.id.send_button))
        // btn_right of the dialog confirms the reset, and the screen then finishes itself.
        StandIn.tap(SettingBackend.dialog().findViewById(CommonR.id.btn_right))
        StandIn.until { screen.isFinishing }
        assertTrue(screen.isFinishing)
        assertTrue(SettingBackend.server.passes.none { it.first == me.id })
    }

    @Test
    fun aWrongPasswordOpensNeitherDisableNorDelete() {
        val me = SettingBackend.signIn()
        val hub = SettingBackend.hub()
        StandIn.tap(hub.findViewById(R.id.disable_or_delete_account))
        val dialog = SettingBackend.dialog()
        dialog.findViewById<EditText>(R.id.password).setText("guess00")
        StandIn.tap(dialog.findViewById(R.id.btn_no))
        StandIn.until { StandIn.toast() == "Incorrect email or password." }
        assertEquals("Incorrect email or password.", StandIn.toast())
        // The same dialog instance is still on top, so no choice screen replaced it, and the
        // account stays enabled.
        assertTrue(SettingBackend.dialog() === dialog && !me.disabled)
    }

    @Test
    fun deletingSendsTheReasonAndTheWordsTyped() {
        val me = SettingBackend.signIn()
        StandIn.tap(SettingBackend.hub().findViewById(R.id.disable_or_delete_account))
        SettingBackend.dialog().findViewById<EditText>(R.id.password).setText("secret1")
        StandIn.tap(SettingBackend.dialog().findViewById(R.id.btn_no))
        StandIn.until { SettingBackend.dialog().findViewById<View>(R.id.delete_account) != null }
        StandIn.tap(SettingBackend.dialog().findViewById(R.id.delete_account))
        val screen = StandIn.next(DeleteAccountActivity::class.java)
        val delete = screen.findViewById<View>(R.id.tvDeleteMyAccount)
        // Delete stays disabled until a reason is picked.
        assertFalse(delete.isEnabled)
        StandIn.tap(screen.findViewById(R.id.clReason))
        val reasons = SettingBackend.dialog().findViewById<RecyclerView>(CommonR.id.recycler)
        (reasons.adapter as BaseQuickAdapter<*, *>).let { it.getOnItemClickListener()!!.onItemClick(it, reasons, 5) } // "Other"
        assertFalse(delete.isEnabled) // "Other" wants words
        screen.findViewById<EditText>(R.id.etOtherReason).setText("Moving abroad")
        StandIn.tap(delete)
        StandIn.tap(StandIn.next(DeleteAccountConfirmActivity::class.java).findViewById(R.id.btnConfirm))
        StandIn.until { me.disabled }
        // The server joins the reason and the typed words with a newline; the last closure record
        // for this member is read.
        assertEquals("Other\nMoving abroad", synchronized(SettingBackend.server.lock) { SettingBackend.server.closed.last { it["userId"] == me.id }["reason"] })
    }
}
