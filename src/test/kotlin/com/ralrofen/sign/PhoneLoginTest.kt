/*
 * Drives LoginWithPhoneActivity, reached through option 2 of the sign-in sheet, in three ways: a
 * full sign-in with the code the server recorded, a refusal of an empty number, and a search in
 * the country code list. Each test opens a fresh screen through open(), and StandIn.start runs
 * once before the class.
 */
package com.ralrofen.sign

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.main.activity.MainActivity
import com.ralrofen.setting.activity.PatternLockGuideActivity
import com.ralrofen.sign.activity.LoginWithPhoneActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Sign-in with a phone number from the welcome screen's sign-in sheet and the code sent to it; an empty number is refused on the spot; another country is picked from the code list. */
@RunWith(RobolectricTestRunner::class)
class PhoneLoginTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    private fun open(): LoginWithPhoneActivity {
        StandIn.signInSheet(2)
        return StandIn.next(LoginWithPhoneActivity::class.java)
    }

    @Test
    fun signsInWithTheCodeSentToThePhone() {
        val screen = open()
        // The account's phone is built from the country code the screen shows by default. For
        // example, a tv_code of "+ 1" keeps only its digits, giving "+15550111", so it matches the
        // number the screen will send.
        val countryCode = screen.findViewById<TextView>(R.id.tv_code).text.filter { it.isDigit() }
        val account = StandIn.account("pia@example.org").apply { phone = "+${countryCode}5550111" }
        screen.findViewById<EditText>(R.id.et_phone_num).setText("5550111")
        StandIn.tap(screen.findViewById(R.id.next))
        // The code field only exists once the first Next has been answered, so the wait must come
        // before it is filled in.
        StandIn.until { screen.findViewById<View>(R.id.et_verify_code) != null }
        // The code is the last one the server recorded for the account's phone, so the number sent
        // must equal account.phone exactly.
        screen.findViewById<EditText>(R.id.et_verify_code).setText(StandIn.server.lastCode(account.phone))
        StandIn.tap(screen.findViewById(R.id.next))
        // A successful sign-in passes through PatternLockGuideActivity, and btnLater leads on to
        // MainActivity.
        StandIn.tap(StandIn.next(PatternLockGuideActivity::class.java).findViewById(com.ralrofen.setting.R.id.btnLater))
        StandIn.started(MainActivity::class.java)
        assertEquals(account.id, UserManager.instance.user?.userId)
    }

    @Test
    fun emptyNumberIsRefusedBeforeAnyCall() {
        val screen = open()
        StandIn.tap(screen.findViewById(R.id.next))
        val tip = screen.findViewById<TextView>(R.id.tv_error_tip)
        assertEquals(View.VISIBLE, tip.visibility)
        // The expected tip is tips_item_is_requested formatted with the phone hint wrapped in
        // double quotes.
        assertEquals(screen.getString(com.ralrofen.common.R.string.tips_item_is_requested,
            "\"${screen.getString(com.ralrofen.common.R.string.dialog_phone_number_hint)}\""), tip.text.toString())
    }

    @Test
    fun aCountryFoundInTheCodeListGivesItsCode() {
        val screen = open()
        StandIn.tap(screen.findViewById(R.id.v_country_code))
        screen.findViewById<EditText>(R.id.search).setText("United Kingdom")
        val list = screen.findViewById<RecyclerView>(R.id.rv_code_data)
        // The wait needs a nonzero width and not just a holder, so the row tapped next has been
        // laid out.
        StandIn.until { list.findViewHolderForAdapterPosition(0)?.itemView?.width ?: 0 > 0 }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue("the row is laid out on the screen", row.width > 0 && row.height > 0)
        StandIn.tap(row)
        // United Kingdom's code is shown as "+ 44", with a space after the plus sign.
        assertEquals("+ 44", screen.findViewById<TextView>(R.id.tv_code).text.toString())
    }
}
