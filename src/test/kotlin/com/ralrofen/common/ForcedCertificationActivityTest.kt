package com.ralrofen.common

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.force.ForcedCertificationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 134, forced verification gate: photo, ID and phone steps, one page at a time. */
@RunWith(RobolectricTestRunner::class)
class ForcedCertificationActivityTest {
    @Test
    fun gateShowsThreeStepsStartingAtTheFirst() {
        val activity = Robolectric.buildActivity(ForcedCertificationActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        assertEquals(3, pager.adapter!!.itemCount)
        assertEquals(0, pager.currentItem)
        assertFalse(pager.isUserInputEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bg_step).visibility)
        val guide = activity.findViewById<Guideline>(R.id.guideLine).layoutParams as ConstraintLayout.LayoutParams
        assertEquals(1 / 3f, guide.guidePercent, 0.001f)
    }
}
