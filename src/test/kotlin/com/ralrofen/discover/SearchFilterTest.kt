package com.ralrofen.discover

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.jaygoo.widget.RangeSeekBar
import com.ralrofen.discover.activity.DiscoverSearchFilterActivity
import com.ralrofen.discover.fragment.BigSearchFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 14: the filter screen opens on its Basic page; an age range set there narrows the browse list once Update is tapped. */
@RunWith(RobolectricTestRunner::class)
class SearchFilterTest : MemberTest() {
    private fun View.textViews(): List<TextView> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).textViews() } else listOfNotNull(this as? TextView)

    @Test
    fun updateNarrowsTheListToTheAgeRange() {
        val me = Members.add("vera", gender = 2, seeking = 1)
        fun aged(name: String, age: Int) = Members.add(name).also { synchronized(Members.server.lock) { it.profile["birthday"] = "${java.time.Year.now().value - age}-01-01" } }
        val ida = aged("ida", 35); val una = aged("una", 50)
        val main = StandIn.main(me)
        fun all(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { all(it) }
        fun browse() = main.supportFragmentManager.fragments.flatMap { all(it) }.filterIsInstance<BigSearchFragment>().firstOrNull { it.isResumed }
        fun shown() = browse()?.let { b -> Members.rows(b).data.map { it.userId }.filter { it == ida.id || it == una.id }.toSet() }
        StandIn.until { shown() == setOf(ida.id, una.id) }

        StandIn.tap(browse()!!.requireView().findViewById(R.id.vFilter))
        val screen = StandIn.next(DiscoverSearchFilterActivity::class.java)
        StandIn.until { screen.findViewById<RangeSeekBar>(R.id.rsb_age) != null }
        assertEquals(1, screen.findViewById<ViewPager2>(R.id.vp_content).currentItem) // the Basic page
        screen.findViewById<RangeSeekBar>(R.id.rsb_age).setProgress(30f, 40f)
        StandIn.tap(screen.window.decorView.textViews().first { it.text.toString().equals(screen.getString(com.ralrofen.libs.R.string.label_update), true) })
        StandIn.until { shown() == setOf(ida.id) }
        assertEquals(setOf(ida.id), shown())
    }
}
