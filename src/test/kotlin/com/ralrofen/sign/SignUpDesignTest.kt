package com.ralrofen.sign

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import backend.Account
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.dialog.UploadPhotoBetterTipsDialog
import com.ralrofen.sign.activity.RegisterDesignActivity
import com.ralrofen.sign.activity.RegisterVerifyPhoneActivity
import com.ralrofen.user.UserBackend
import com.ralrofen.user.pick
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Sign-up through the design flow (gender and seeking, account, about, photo). */
@RunWith(RobolectricTestRunner::class)
class SignUpDesignTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @Test
    fun designFlowSignsUpAndOpensPhoneVerification() {
        val account = signUp("dora", pickSought = true)
        assertEquals(listOf("dora_d", "Hello there", "secret12"), listOf(account.profile["username"], account.profile["headline"], account.password))
    }

    /** A gender picked first fills in the other one as sought, and the sign-up sends it. */
    @Test
    fun theSoughtGenderFilledInIsSent() {
        val account = signUp("ella", pickSought = false)
        assertEquals(listOf("1", "2"), listOf(account.profile["gender"], account.profile["matchGender"]).map { it?.toString() })
    }

    /**
     * The design flow gone through as [name] (the first gender picked; the second sought one too, when [pickSought] and
     * Next still waits for it), with one photo from the gallery: the account the server made, once phone verification opens.
     */
    private fun signUp(name: String, pickSought: Boolean): Account {
        StandIn.launch()
        ARouter.getInstance().build("/sign/registerDesign").navigation()
        val screen = StandIn.next(RegisterDesignActivity::class.java)
        val pager = screen.findViewById<ViewPager2>(R.id.viewPager)
        fun <T : View> on(id: Int): T {
            val page = { screen.supportFragmentManager.findFragmentByTag("f${pager.currentItem}")?.view }
            StandIn.until { page() != null }
            return page()!!.findViewById(id)
        }
        fun nextPage(step: () -> Unit) { val at = pager.currentItem; step(); StandIn.until { pager.currentItem > at } }
        nextPage {
            StandIn.tap(on<RecyclerView>(R.id.gender_recycler).findViewHolderForAdapterPosition(0)!!.itemView)
            if (pickSought && !on<View>(R.id.next).isEnabled) StandIn.tap(on<RecyclerView>(R.id.looking_recycler).findViewHolderForAdapterPosition(1)!!.itemView)
            StandIn.tap(on(R.id.next))
        }
        nextPage {
            on<EditText>(R.id.edit_name).setText("${name}_${name[0]}")
            on<EditText>(R.id.edit_email).setText("$name@example.org")
            on<EditText>(R.id.edit_password).setText("secret12")
            if (!on<View>(R.id.next).isEnabled) StandIn.tap(on(R.id.cbAgreement))
            StandIn.tap(on(R.id.next))
        }
        nextPage {
            on<EditText>(R.id.about_me_input).setText("I like long walks.")
            on<EditText>(R.id.about_match_input).setText("Someone kind and curious.")
            on<EditText>(R.id.headline_input).setText("Hello there")
            StandIn.tap(on(R.id.next))
        }
        // Next without a photo offers the gallery, where one photo is picked.
        StandIn.tap(on(R.id.next))
        StandIn.until { ShadowDialog.getLatestDialog() is UploadPhotoBetterTipsDialog }
        UserBackend.pick(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.tvAddPhoto))
        StandIn.tap(on(R.id.next))
        StandIn.started(RegisterVerifyPhoneActivity::class.java)
        return StandIn.server.accounts.values.single { it.email == "$name@example.org" }
    }
}
