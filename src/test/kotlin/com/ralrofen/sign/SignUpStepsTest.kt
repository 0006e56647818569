package com.ralrofen.sign

import android.graphics.BitmapFactory
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.alibaba.android.arouter.launcher.ARouter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.FCMFirebaseInstanceIDService
import com.ralrofen.common.dialog.AgePickerDialog
import com.ralrofen.common.dialog.UploadPhotoBetterTipsDialog
import com.ralrofen.sign.activity.RegisterActivity
import com.ralrofen.sign.activity.RegisterVerifyPhoneActivity
import com.ralrofen.user.UserBackend
import com.ralrofen.user.pick
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Sign-up through the steps of RegisterActivity, and an email already taken on its email step. */
@RunWith(RobolectricTestRunner::class)
class SignUpStepsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    private lateinit var screen: RegisterActivity
    private val pager get() = screen.findViewById<ViewPager2>(R.id.viewPager)
    /** A view of the step on show, once the pager has made it. */
    private fun <T : View> on(id: Int): T {
        val page = { screen.supportFragmentManager.findFragmentByTag("f${pager.currentItem}")?.view }
        StandIn.until { page() != null }
        return page()!!.findViewById(id)
    }
    private fun nextPage(step: () -> Unit) { val at = pager.currentItem; step(); StandIn.until { pager.currentItem > at } }

    /** The sign-up steps, opened through their route, to the email step with a gender chosen. */
    private fun toEmail() {
        StandIn.launch()
        ARouter.getInstance().build("/sign/register").navigation()
        screen = StandIn.next(RegisterActivity::class.java)
        nextPage {
            StandIn.tap(on<RecyclerView>(R.id.gender_recycler).findViewHolderForAdapterPosition(0)!!.itemView)
            if (!on<View>(R.id.next).isEnabled) StandIn.tap(on<RecyclerView>(R.id.seeking_recycler).findViewHolderForAdapterPosition(1)!!.itemView)
            StandIn.tap(on(R.id.next))
        }
    }

    @Test
    fun stepsSignUpAndOpenPhoneVerification() {
        toEmail()
        nextPage { on<EditText>(R.id.et_email).setText("ana@example.org"); StandIn.tap(on(R.id.next)) }
        nextPage { on<EditText>(R.id.et_password).setText("secret12"); StandIn.tap(on(R.id.next)) }
        nextPage { StandIn.tap(on(R.id.next)) } // the name proposed from the email
        nextPage {
            // The picker the step shows (a page an earlier test left may show a dialog of its own meanwhile).
            fun picker() = ShadowDialog.getShownDialogs().filterIsInstance<AgePickerDialog>().lastOrNull()
            StandIn.until { picker() != null }
            StandIn.tap(picker()!!.requireViewById(com.ralrofen.common.R.id.tvDone))
            StandIn.tap(on(R.id.next))
        }
        nextPage {
            StandIn.tap(on(R.id.location))
            val dialog = ShadowDialog.getLatestDialog()
            val list = dialog.findViewById<RecyclerView>(com.ralrofen.common.R.id.rvList)
            val countries = list.adapter as BaseQuickAdapter<*, *>
            StandIn.until { countries.data.isNotEmpty() }
            countries.getOnItemClickListener()!!.onItemClick(countries, list, 0)
            StandIn.tap(dialog.findViewById(com.ralrofen.common.R.id.tvDone))
            StandIn.tap(on(R.id.next))
        }
        // Next without a photo offers the gallery, where one photo is picked and sent through the photo editor.
        StandIn.tap(on(R.id.next))
        StandIn.until { ShadowDialog.getLatestDialog() is UploadPhotoBetterTipsDialog }
        UserBackend.pick(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.tvAddPhoto))
        Robolectric.buildService(FCMFirebaseInstanceIDService::class.java).create().get().onNewToken("device-a") // the push token of this device
        StandIn.tap(on(R.id.next))
        assertEquals(true, StandIn.started(RegisterVerifyPhoneActivity::class.java).getBooleanExtra("is_register", false))
        val account = StandIn.server.accounts.values.single { it.email == "ana@example.org" }
        assertEquals(listOf("ana", 237L, "secret12"), listOf(account.profile["username"], account.profile["country"], account.password))
        val avatar = StandIn.server.uploads[account.profile["avatar"]]!!.bytes // the picked 800 px photo, cut to 3:4 in the editor, compressed
        assertEquals(600 to 800, BitmapFactory.decodeByteArray(avatar, 0, avatar.size).let { it.width to it.height })
        assertEquals(setOf("device-a"), account.devices)
    }

    @Test
    fun emailAlreadyTakenStaysOnTheEmailStep() {
        StandIn.account("taken@example.org")
        toEmail()
        on<EditText>(R.id.et_email).setText("taken@example.org")
        StandIn.tap(on(R.id.next))
        StandIn.until { StandIn.toast() != null }
        assertEquals("This email is already in use.", StandIn.toast())
        assertEquals(1, pager.currentItem)
    }
}
