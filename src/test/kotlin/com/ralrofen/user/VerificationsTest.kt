package com.ralrofen.user

import com.ralrofen.user.activity.VerifyEmailActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 82: the verification hub (from the Me tab) lists the member's checks; an unverified email row opens its check (job 89). */
@RunWith(RobolectricTestRunner::class)
class VerificationsTest {
    @Test
    fun theEmailRowOpensTheEmailCheck() {
        UserBackend.signIn("ines")
        val list = UserBackend.hub(StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_profile).requireView())
        StandIn.tap(list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.clRoot))
        StandIn.started(VerifyEmailActivity::class.java)
    }
}
