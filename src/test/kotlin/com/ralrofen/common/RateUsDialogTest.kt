package com.ralrofen.common

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.libs.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Job 132, rate the app: four or five stars lead to the store listing, fewer to feedback. */
@RunWith(RobolectricTestRunner::class)
class RateUsDialogTest {
    private val app get() = RuntimeEnvironment.getApplication() as BaseApplication

    @Test
    fun fiveStarsOpenTheStoreListing() {
        val dialog = RateUsDialog(app).apply { show() }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        dialog.findViewById<android.view.View>(R.id.star_five).performClick()
        assertEquals(app.getString(R.string.rate_title_good), dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        dialog.findViewById<Button>(R.id.btn_yes).performClick()

        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("market://details?id=${app.packageName}", started.dataString)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun twoStarsAskForAComment() {
        val dialog = RateUsDialog(app).apply { show() }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        dialog.findViewById<android.view.View>(R.id.star_two).performClick()
        assertEquals(app.getString(R.string.rate_title_bad), dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(app.getString(R.string.rate_tips_bad), dialog.findViewById<TextView>(R.id.tips).text.toString())
        assertEquals("COMMENT", dialog.findViewById<Button>(R.id.btn_yes).text.toString())
    }
}
