package com.ralrofen.user

import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.user.activity.VerifyIdActivity
import com.ralrofen.user.activity.VerifyLivenessActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** The liveness page (its video screen is out of the build) leads a member with a photo to the ID check. */
@RunWith(RobolectricTestRunner::class)
class LivenessTest {
    @Test
    fun leadsToTheIdCheck() {
        val account = UserBackend.account("lia")
        UserBackend.photos(account, 1)
        UserBackend.use(account)
        ARouter.getInstance().build("/user/verifyIdByLiveness").navigation()
        val page = StandIn.next(VerifyLivenessActivity::class.java)
        StandIn.tap(page.findViewById(R.id.tv_verify_photo))
        StandIn.started(VerifyIdActivity::class.java)
    }
}
