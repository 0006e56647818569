package com.ralrofen.user

import android.graphics.Rect
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.user.activity.CertifiedActivity
import com.ralrofen.user.activity.VerifyIncomeActivity
import com.ralrofen.user.fragment.VerifyBillFragment
import com.ralrofen.user.fragment.VerifyIdInfoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/**
 * From the verification hub (the Me tab's) a member sends an ID photo with their name, then an income statement; the income check is
 * pending. The success dialog's OK closes the page; the hub, opened again, shows the pending row's tips, whose "contact us" opens the feedback page.
 */
@RunWith(RobolectricTestRunner::class)
class VerifyIncomeTest {
    @Test
    fun anIncomeStatementIsSent() {
        val me = UserBackend.account("ida")
        UserBackend.photos(me, 1)
        UserBackend.use(me)
        val tab = StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_profile).requireView()
        val list = UserBackend.hub(tab)
        StandIn.tap(list.findViewHolderForAdapterPosition(3)!!.itemView.findViewById(R.id.clRoot))
        StandIn.tap(StandIn.next(VerifyIncomeActivity::class.java).findViewById(R.id.btn_verify_start))
        val page = StandIn.next(CertifiedActivity::class.java)
        UserBackend.grant()
        val id = page.supportFragmentManager.fragments.filterIsInstance<VerifyIdInfoFragment>().single().requireView()
        // The gallery hands back the photo picked on each page.
        UserBackend.galleryPick(page, id.findViewById(R.id.iv_id_card))
        id.findViewById<EditText>(R.id.et_first_name).setText("Ida")
        id.findViewById<EditText>(R.id.et_last_name).setText("Lind")
        StandIn.tap(id.findViewById(R.id.btn_continue))
        StandIn.until { page.findViewById<ViewPager2>(R.id.vp_certified).currentItem == 1 }
        val bill = page.supportFragmentManager.fragments.filterIsInstance<VerifyBillFragment>().single().requireView()
        val photos = bill.findViewById<RecyclerView>(R.id.rv_verify_income_image)
        val next = bill.findViewById<View>(R.id.btn_continue)
        assertFalse(next.isEnabled) // no proof yet
        // The grid's add tile opens the gallery; the step takes 3 photos at most, and Continue stays whole on the screen.
        UserBackend.galleryPick(page, UserBackend.addTile(photos), 3)
        StandIn.until { next.isEnabled }
        assertTrue(Rect().let { next.getGlobalVisibleRect(it) && it.height() == next.height })
        StandIn.tap(next)
        StandIn.until { me.profile["verifiedIncome"] == 2 }
        // The annual income row asks for a check of type 3; the statements are the member's own uploads.
        assertEquals(3, me.profile["verifiedIncomeType"])
        val proof = me.profile["verifiedIncomeAttach"].toString().split(",")
        assertEquals(listOf(me.id, me.id, me.id), synchronized(UserBackend.server.lock) { proof.map { UserBackend.server.uploads[it]?.owner } })
        // The success dialog's tips link "contact us", with the upload's spinner gone; its OK closes the page.
        StandIn.until { ShadowDialog.getLatestDialog()?.findViewById<View>(com.ralrofen.common.R.id.btn_left)?.isShown == true }
        assertFalse(ShadowDialog.getShownDialogs().any { it is com.ralrofen.libs.dialog.LoadingDialog && it.isShowing })
        assertEquals(contactUs(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.content)).second, page.getString(com.ralrofen.common.R.string.pending_tips_contact_us))
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.btn_left))
        assertTrue(page.isFinishing)
        StandIn.tap(UserBackend.hub(tab).findViewHolderForAdapterPosition(3)!!.itemView.findViewById(R.id.clRoot))
        val tips = ShadowDialog.getLatestDialog().findViewById<TextView>(com.ralrofen.common.R.id.content)
        contactUs(tips).first.onClick(tips)
        StandIn.started(com.ralrofen.setting.activity.FeedbackActivity::class.java)
    }

    /** The link of a dialog's [tips] and the words it covers. */
    private fun contactUs(tips: TextView) = (tips.text as Spanned).let { t ->
        t.getSpans(0, t.length, ClickableSpan::class.java).single().let { it to t.substring(t.getSpanStart(it), t.getSpanEnd(it)) }
    }
}
