package com.ralrofen.common

import android.content.Intent
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.ralrofen.common.activity.festival.FestivalActivity
import com.ralrofen.libs.BaseApplication
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Job 133, seasonal event: the event card closes from its cancel button. */
@RunWith(RobolectricTestRunner::class)
class FestivalActivityTest {
    @Test
    fun cancelClosesTheEventCard() {
        val app = RuntimeEnvironment.getApplication() as BaseApplication
        val intent = Intent(app, FestivalActivity::class.java).putExtra("event_id", "2")
        val activity = Robolectric.buildActivity(FestivalActivity::class.java, intent).setup().get()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        activity.findViewById<View>(R.id.iv_cancel).performClick()
        assertTrue(activity.isFinishing)
    }
}
