package com.ralrofen.module_center

import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.discover.MemberTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The main screen's App Center tab opens and lists the apps the server offers that the app knows. */
@RunWith(RobolectricTestRunner::class)
class AppCenterTabTest : MemberTest() {
    @Test
    fun tabListsTheServersApps() {
        Center.signIn("ada")
        val page = Center.tab(5 to "Wish Board", 6 to "Joke Corner", 999 to "Unknown App")

        assertEquals(listOf("Wish Board", "Joke Corner"), (page.requireView().findViewById<RecyclerView>(R.id.app_list).adapter as AppCenterAdapter).data.map { it.title })
    }
}
