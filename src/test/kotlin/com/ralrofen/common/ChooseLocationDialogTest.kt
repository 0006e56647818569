package com.ralrofen.common

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.config.TypeLocationEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.dialog.ChooseLocationDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Choose a location: country and state from the location db, the city from getCityList. */
@RunWith(RobolectricTestRunner::class)
class ChooseLocationDialogTest {
    @Test
    fun countryStateAndCityReachOnDoneWithCitiesByName() {
        start.StandIn.start() // the stand-in answers getCityList (it may be the run's first test)
        var picked: LocationEntity? = null
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)) // past the click guard of the header the dialog taps itself
        val dialog = ChooseLocationDialog(RuntimeEnvironment.getApplication(), onDone = { picked = it }).apply { show() }
        val list = dialog.findViewById<RecyclerView>(R.id.rvList)
        val adapter = { list.adapter as BaseQuickAdapter<*, *> }
        fun tap(position: Int) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            adapter().getOnItemClickListener()!!.onItemClick(adapter(), list, position)
        }
        tap(0) // United States, the first of the bundled countries
        tap(0) // California: the cities are fetched
        TestBackend.awaitMain { adapter().data.size == 2 }
        assertEquals(listOf("Fresno", "San Jose"), adapter().data.map { (it as TypeLocationEntity).name })
        tap(0)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        dialog.findViewById<View>(R.id.tvDone).performClick()
        assertEquals(listOf("United States", "California", "Fresno", "9001"), picked!!.run { listOf(country, state, city, cityId) })
    }

    /** The states offered are those the dialog keeps as states (no territories), and the one picked carries its abbreviation. */
    @Test
    fun offeredStatesAreKeptAndThePickCarriesItsAbbreviation() {
        start.StandIn.start()
        var picked: LocationEntity? = null
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        val dialog = ChooseLocationDialog(RuntimeEnvironment.getApplication(), onDone = { picked = it }).apply { show() }
        val list = dialog.findViewById<RecyclerView>(R.id.rvList)
        val adapter = { list.adapter as BaseQuickAdapter<*, *> }
        fun tap(position: Int) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            adapter().getOnItemClickListener()!!.onItemClick(adapter(), list, position)
        }
        tap(0) // United States
        TestBackend.awaitMain { adapter().data.any { (it as TypeLocationEntity).name == "California" } }
        assertEquals(listOf("California", "Illinois", "New York", "Texas"), adapter().data.map { (it as TypeLocationEntity).name })
        tap(0)
        TestBackend.awaitMain { adapter().data.size == 2 }
        tap(0)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        dialog.findViewById<View>(R.id.tvDone).performClick()
        assertEquals("Fresno, CA, US", picked!!.toDotAddress())
    }
}
