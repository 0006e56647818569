package com.ralrofen.discover

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jaygoo.widget.RangeSeekBar
import com.ralrofen.common.data.SearchFilterManager
import com.ralrofen.common.router.go
import com.ralrofen.discover.activity.DiscoverSearchFilterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 14: an age range set on the filter screen is kept for the search once Update is tapped. */
@RunWith(RobolectricTestRunner::class)
class SearchFilterTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    private fun View.textViews(): List<TextView> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).textViews() } else listOfNotNull(this as? TextView)

    @Test
    fun updateKeepsTheNewAgeRange() {
        StandIn.launch()
        Members.signIn(Members.add("vera", gender = 2, seeking = 1))

        go("/discover/srarchFilter")
        val screen = StandIn.next(DiscoverSearchFilterActivity::class.java)
        StandIn.until { screen.findViewById<RangeSeekBar>(R.id.rsb_age) != null }
        screen.findViewById<RangeSeekBar>(R.id.rsb_age).setProgress(30f, 40f)
        val update = screen.window.decorView.textViews().first { it.text.toString().equals(screen.getString(com.ralrofen.libs.R.string.label_update), true) }
        assertTrue(update.isEnabled)
        StandIn.tap(update)

        assertTrue(screen.isFinishing)
        // SharedPreferenceUtil.put writes on an IO coroutine: the filter is read back once that write landed.
        StandIn.until { SearchFilterManager.getInstance().searchFilterEntity.minAge == 30 }
        assertEquals(30 to 40, SearchFilterManager.getInstance().searchFilterEntity.let { it.minAge to it.maxAge })
    }
}
