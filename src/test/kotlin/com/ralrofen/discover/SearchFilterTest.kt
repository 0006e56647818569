/*
 * These tests drive DiscoverSearchFilterActivity, which is opened from the browse list's vFilter
 * button. Private helpers find the resumed BigSearchFragment, open the filter screen, and tap its
 * Update label. One test sets an age range and waits for the browse rows to narrow. The other
 * picks a country and a state in dialogs and reads both spinners back on the same screen and on a
 * reopened one.
 */
package com.ralrofen.discover

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.jaygoo.widget.RangeSeekBar
import com.ralrofen.common.data.config.TypeLocationEntity
import com.ralrofen.discover.activity.DiscoverSearchFilterActivity
import com.ralrofen.discover.fragment.BigSearchFragment
import com.ralrofen.discover.widget.FilterSpinner
import com.ralrofen.main.activity.MainActivity
import com.ralrofen.message.all
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn
import start.tapRow

/**
 * The filter screen opens on its Basic page; an age range set there narrows the browse list once Update is tapped;
 * a region picked there shows on picking and on reopening.
 */
@RunWith(RobolectricTestRunner::class)
class SearchFilterTest : MemberTest() {
    /**
     * This collects every TextView under the view, depth-first; a view that is neither a group nor
     * a TextView adds nothing.
     */
    private fun View.textViews(): List<TextView> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).textViews() } else listOfNotNull(this as? TextView)

    /**
     * Only a resumed browse page is returned; the result is null before the page is resumed.
     */
    private fun browse(main: MainActivity) = main.supportFragmentManager.all().filterIsInstance<BigSearchFragment>().firstOrNull { it.isResumed }

    /** The filter screen, opened from the browse list's filter button. */
    private fun filter(main: MainActivity): DiscoverSearchFilterActivity {
        StandIn.tap(browse(main)!!.requireView().findViewById(R.id.vFilter))
        // The screen is handed back only once its age bar exists, so callers can set it straight
        // away.
        return StandIn.next(DiscoverSearchFilterActivity::class.java).also { s -> StandIn.until { s.findViewById<RangeSeekBar>(R.id.rsb_age) != null } }
    }

    /**
     * The label is matched ignoring case, since the shown text may differ in case from the string
     * resource.
     */
    private fun update(screen: DiscoverSearchFilterActivity) =
        StandIn.tap(screen.window.decorView.textViews().first { it.text.toString().equals(screen.getString(com.ralrofen.libs.R.string.label_update), true) })

    @Test
    fun updateNarrowsTheListToTheAgeRange() {
        val me = Members.add("vera", gender = 2, seeking = 1)
        // The birthday is January 1 of the current year minus age, so the member has already
        // turned that age.
        fun aged(name: String, age: Int) = Members.add(name).also { synchronized(Members.server.lock) { it.profile["birthday"] = "${java.time.Year.now().value - age}-01-01" } }
        val ida = aged("ida", 35); val una = aged("una", 50)
        val main = StandIn.main(me)
        fun shown() = browse(main)?.let { b -> Members.rows(b).data.map { it.userId }.filter { it == ida.id || it == una.id }.toSet() }
        // Before any filter, both must show.
        StandIn.until { shown() == setOf(ida.id, una.id) }

        val screen = filter(main)
        assertEquals(1, screen.findViewById<ViewPager2>(R.id.vp_content).currentItem) // the Basic page
        // The range 30 to 40 keeps ida at 35 and drops una at 50.
        screen.findViewById<RangeSeekBar>(R.id.rsb_age).setProgress(30f, 40f)
        update(screen)
        StandIn.until { shown() == setOf(ida.id) }
        assertEquals(setOf(ida.id), shown())
    }

    @Test
    fun aPickedRegionShowsOnPickingAndReopening() {
        val main = StandIn.main(Members.add("wes"))
        // The browse page must have its view before the filter button on it can be tapped.
        StandIn.until { browse(main)?.view != null }
        val screen = filter(main)
        // The state is read only when its spinner is visible and is null otherwise, so a hidden
        // state spinner shows up in the pair.
        fun region(s: DiscoverSearchFilterActivity) = s.findViewById<FilterSpinner>(R.id.fsCountry).content to
            s.findViewById<FilterSpinner>(R.id.fsState).let { if (it.visibility == View.VISIBLE) it.content else null }
        fun pick(row: Int, name: String) {
            StandIn.tap(screen.findViewById(row))
            val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(com.ralrofen.common.R.id.rvList)
            @Suppress("UNCHECKED_CAST") val rows = list.adapter as BaseQuickAdapter<TypeLocationEntity, *>
            // The wait is for the named entry in the dialog's location list, which then gets
            // tapped.
            StandIn.until { rows.data.any { it.name == name } }
            list.tapRow(rows.data.indexOfFirst { it.name == name })
        }
        // cb_region is tapped before any picking.
        StandIn.tap(screen.findViewById(R.id.cb_region))
        // The country is picked before the state.
        pick(R.id.fsCountry, "United States")
        pick(R.id.fsState, "Illinois")
        assertEquals("United States" to "Illinois", region(screen))
        update(screen)
        // filter(main) opens a new screen, so the pair must come from what was stored, not from
        // the old views.
        assertEquals("United States" to "Illinois", region(filter(main)))
    }
}
