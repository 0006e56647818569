/*
 * Tests the wedding vendors page, opened as UnscaleWeddingActivity. The first test checks the
 * starting list and opens the add form from the first row's bottom tip. It fills the form, picks
 * Texas and then Dallas through the state and city dialogs, and reads the stored wedding's nested
 * address. Reopening the page must then list the new company ahead of the two already there. The
 * second test picks the first city of the first state in the city choice dialog, and expects an
 * empty list with that city's name in the region label.
 */
package com.ralrofen.module_center

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.J
import backend.boards
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.config.TypeLocationEntity
import com.ralrofen.common.data.entity.WeddingEntity
import com.ralrofen.discover.MemberTest
import com.ralrofen.module_center.wedding.UnscaleWeddingActivity
import com.ralrofen.module_center.wedding.UnscaleWeddingAdapter
import com.ralrofen.module_center.wedding.UnscaleWeddingAddFragment
import com.ralrofen.module_center.wedding.WeddingCityChildAdapter
import com.ralrofen.module_center.wedding.WeddingCityChoiceDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn
import start.tapRow

/** The vendors list opens on its start city's vendors and empties for a city with none; a vendor posts their wedding company in a state and city the form lists, and it is stored and listed there. */
@RunWith(RobolectricTestRunner::class)
class UpscaleWeddingTest : MemberTest() {
    @Test
    fun listsTheStartCityAndPostsACompany() {
        val me = Center.signIn("wendy")
        val page = Center.open(24, UnscaleWeddingActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.weddingRv)
        val vendors = list.adapter as UnscaleWeddingAdapter
        StandIn.until { vendors.data.isNotEmpty() }
        assertEquals(listOf("Lone Star Vows", "Magnolia Hall"), vendors.data.map(WeddingEntity::subject)) // the data file's vendors in Dallas, the start city
        StandIn.tap(Boards.row(list, 0).findViewById(R.id.bottomTip))

        StandIn.until { page.supportFragmentManager.fragments.any { it is UnscaleWeddingAddFragment } }
        val form = page.supportFragmentManager.fragments.filterIsInstance<UnscaleWeddingAddFragment>().single().requireView()
        form.findViewById<EditText>(R.id.et_wedding_planner_name).setText("Lake Vows")
        form.findViewById<EditText>(R.id.street_address).setText("1 Shore Road")
        form.findViewById<EditText>(R.id.et_phone_num).setText("5550123")
        form.findViewById<EditText>(R.id.et_url).setText("https://lakevows.example")
        form.findViewById<EditText>(R.id.about_wedding).setText("We plan small lakeside weddings from the first call to the last dance. ".repeat(3))
        // pick taps a form row and waits until the dialog's list contains name. It then taps that
        // entry's index and returns every name the dialog listed. That lets the caller assert both
        // the full option list and the selection in one call.
        fun pick(row: Int, name: String): List<String> {
            StandIn.tap(form.findViewById(row))
            val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(com.ralrofen.common.R.id.rvList)
            @Suppress("UNCHECKED_CAST") val rows = list.adapter as BaseQuickAdapter<TypeLocationEntity, *>
            StandIn.until { rows.data.any { it.name == name } }
            // For Texas in the state list below, indexOf gives 3, so the fourth row is tapped.
            return rows.data.map { it.name }.also { list.tapRow(it.indexOf(name)) }
        }
        assertEquals(listOf("California", "Illinois", "New York", "Texas"), pick(R.id.state_content, "Texas")) // the United States' states
        assertEquals(listOf("Austin", "Dallas", "Houston"), pick(R.id.city_content, "Dallas"))
        StandIn.tap(form.findViewById(R.id.btn_button))

        val posted = Boards.stored { Boards.server.boards.weddings.firstOrNull { it["userId"] == me.id } }!!
        // Street, state, city and cityId are read from the nested address object, while subject
        // and offical_url are top-level fields. All are read under one lock.
        assertEquals(listOf("Lake Vows", "1 Shore Road", "https://lakevows.example", "Texas", "Dallas", "147034"), synchronized(Boards.server.lock) {
            (posted["address"] as J).let { listOf(posted["subject"], it["street"], posted["offical_url"], it["state"], it["city"], it["cityId"]) } })
        // Waiting for the form fragment to close means the reopen below happens after the page has
        // finished the submit.
        StandIn.until { page.supportFragmentManager.fragments.none { it is UnscaleWeddingAddFragment } }
        val again = Center.open(24, UnscaleWeddingActivity::class.java).findViewById<RecyclerView>(R.id.weddingRv).adapter as UnscaleWeddingAdapter
        // Three rows means the two vendors from the starting list plus the new one, which is
        // listed first.
        StandIn.until { again.data.size == 3 }
        assertEquals(listOf("Lake Vows", "Lone Star Vows", "Magnolia Hall"), again.data.map(WeddingEntity::subject))
    }

    @Test
    fun aCityWithNoVendorsEmptiesTheList() {
        Center.signIn("wilma")
        val page = Center.open(24, UnscaleWeddingActivity::class.java)
        val vendors = page.findViewById<RecyclerView>(R.id.weddingRv).adapter as UnscaleWeddingAdapter
        StandIn.until { vendors.data.isNotEmpty() }
        StandIn.tap(page.findViewById(R.id.weddingSpot))
        StandIn.until { page.supportFragmentManager.fragments.any { it is WeddingCityChoiceDialog } }
        // The lookup starts from the dialog's own view, so weddingRv here is the dialog's states
        // list and not the page's list with the same id.
        val states = page.supportFragmentManager.fragments.filterIsInstance<WeddingCityChoiceDialog>().single().requireView().findViewById<RecyclerView>(R.id.weddingRv)
        val cities = Boards.row(states, 0).findViewById<RecyclerView>(R.id.weddingCityRv)
        assertEquals("San Jose", (cities.adapter as WeddingCityChildAdapter).data[0].cityName) // the data file has no vendor there
        cities.tapRow(0)
        // Picking a city with no vendors empties the list, and the region label follows the picked
        // city.
        StandIn.until { vendors.data.isEmpty() }
        assertEquals("San Jose" to listOf<String>(), page.findViewById<TextView>(R.id.weddingSearchRegion).text.toString() to vendors.data.map(WeddingEntity::subject))
    }
}
