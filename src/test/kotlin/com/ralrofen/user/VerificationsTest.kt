package com.ralrofen.user

import android.widget.TextView
import com.ralrofen.user.activity.VerifyEmailActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** The verification hub (from the Me tab) lists the member's checks; an unverified email row opens its check. */
@RunWith(RobolectricTestRunner::class)
class VerificationsTest {
    @Test
    fun theEmailRowOpensTheEmailCheck() {
        UserBackend.signIn("ines")
        val list = UserBackend.hub(StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_profile).requireView())
        StandIn.tap(list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.clRoot))
        StandIn.started(VerifyEmailActivity::class.java)
    }

    /** The verified phone's row shows the number, its middle hidden. */
    @Test
    fun thePhoneRowShowsTheVerifiedNumber() {
        val me = UserBackend.signIn("ivo")
        val list = UserBackend.hub(StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_profile).requireView())
        val number = list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<TextView>(R.id.tvAlreadyVerify)
        assertTrue(number.isShown)
        assertTrue(number.text.startsWith("+1  5*") && number.text.endsWith(me.phone.takeLast(4)))
    }
}
