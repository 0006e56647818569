package com.ralrofen.user

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.user.activity.VerificationsActivity
import com.ralrofen.user.activity.VerifyEmailActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.StandIn

/** Job 82: the verification hub lists the member's checks; an unverified email row opens its check (job 89). */
@RunWith(RobolectricTestRunner::class)
class VerificationsTest {
    @Test
    fun theEmailRowOpensTheEmailCheck() {
        UserBackend.signIn("ines")
        val page = Robolectric.buildActivity(VerificationsActivity::class.java).setup().get()
        val list = page.findViewById<RecyclerView>(R.id.rvVerify)
        list.measure(0, 0); list.layout(0, 0, 1080, 2000)
        shadowOf(Looper.getMainLooper()).idle()
        StandIn.tap(list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.clRoot))
        StandIn.started(VerifyEmailActivity::class.java)
    }
}
