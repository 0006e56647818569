package com.ralrofen.user

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.user.activity.CertifiedActivity
import com.ralrofen.user.activity.VerifyIncomeActivity
import com.ralrofen.user.fragment.VerifyBillFragment
import com.ralrofen.user.fragment.VerifyIdInfoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 87: from the verification hub (the Me tab's) a member sends an ID photo with their name, then an income statement; the income check is pending. */
@RunWith(RobolectricTestRunner::class)
class VerifyIncomeTest {
    @Test
    fun anIncomeStatementIsSent() {
        val me = UserBackend.account("ida")
        UserBackend.photos(me, 1)
        UserBackend.use(me)
        val list = UserBackend.hub(StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_profile).requireView())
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
        photos.measure(0, 0); photos.layout(0, 0, 1080, 2000)
        assertFalse(bill.findViewById<View>(R.id.btn_continue).isEnabled) // no proof yet
        UserBackend.galleryPick(page, photos.findViewHolderForAdapterPosition(0)!!.itemView)
        StandIn.until { bill.findViewById<View>(R.id.btn_continue).isEnabled }
        StandIn.tap(bill.findViewById(R.id.btn_continue))
        StandIn.until { me.profile["verifiedIncome"] == 2 }
        // The annual income row asks for a check of type 3; the statement is the member's own upload.
        assertEquals(3, me.profile["verifiedIncomeType"])
        assertEquals(me.id, synchronized(UserBackend.server.lock) { UserBackend.server.uploads[me.profile["verifiedIncomeAttach"]]?.owner })
    }
}
