package com.ralrofen.discover

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** A plain member's Discover tab (MainActivity's first tab) opens, and its search sends the bundled height range. */
@RunWith(RobolectricTestRunner::class)
class DiscoverHeightTest : MemberTest() {
    @Test
    fun discoverSearchSendsTheBundledHeightRange() {
        val me = Members.add("nora", gender = 2, seeking = 1)
        StandIn.main(me)
        val sent = { synchronized(Members.server.lock) { me.settings["condition"] as Map<*, *>? } }
        StandIn.until { sent() != null }
        // type_height.json: its first and last entries, keys 45 and 51.
        assertEquals(listOf("45", "51"), sent()!!.run { listOf(get("find[minHeight]"), get("find[maxHeight]")) })
    }
}
