/*
 * Signs a new member in, routes to the pride month page, taps its get-badge view and waits for the
 * page to finish, then reads gotPrideBadge from that account's profile as the server holds it.
 */
package com.ralrofen.user

import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.user.activity.PrideMonthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** A member claims the pride month badge; the server keeps it and the page closes. */
@RunWith(RobolectricTestRunner::class)
class PrideMonthTest {
    @Test
    fun claimsTheBadge() {
        val account = UserBackend.signIn("pia")
        ARouter.getInstance().build("/user/pride/month").navigation()
        val page = StandIn.next(PrideMonthActivity::class.java)
        StandIn.tap(page.findViewById(R.id.tvGetBadge))
        // The profile is read only after the page starts finishing, so the check sees whatever the
        // tap led to before the page closed.
        StandIn.until { page.isFinishing }
        assertEquals(1L, account.profile["gotPrideBadge"])
        assertTrue(page.isFinishing)
    }
}
