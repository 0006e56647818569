/*
 * Makes a gold member with one photo and signs them in, then loads boost info through
 * BoostManager. From the contacts tab it taps the boost button and confirms in the offer dialog.
 * It then waits until boostLiveData shows remaining boost time and the server lists the member as
 * boosted. The @After step removes that boost from the shared server.
 */
package com.ralrofen.contact

import android.widget.ImageButton
import com.ralrofen.common.manager.BoostManager
import com.ralrofen.discover.MemberTest
import com.ralrofen.discover.Members
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** A gold member with a boost left boosts the profile from the contacts tab. */
@RunWith(RobolectricTestRunner::class)
class BoostTest : MemberTest() {
    /**
     * Initialised anew for each test instance, so every test adds its own "gia" member.
     */
    private val me = Members.add("gia", gender = 2, seeking = 1)

    /** The boost ends with the test: other tests read the stand-in's boost search. */
    @After
    fun endBoost() { synchronized(Members.server.lock) { Members.server.boosts.remove(me.id) } }

    @Test
    fun goldMemberStartsABoost() {
        StandIn.launch()
        // The profile and photo changes are made under the server lock, before sign-in reads them.
        synchronized(Members.server.lock) { me.profile["member"] = 1; me.photos.add(linkedMapOf("attachId" to "gia1", "url" to "", "status" to 1)) }
        Members.signIn(me)
        var asked = false
        // Boost info is loaded before the tab opens, so BoostManager already holds the member's
        // boosts when the button is tapped.
        BoostManager.instance.requestBoostInfo { asked = true }
        StandIn.until { asked }

        val tab = StandIn.tab(StandIn.main(), com.ralrofen.common.R.id.navigation_contacts)
        StandIn.tap(tab.requireView().findViewById<ImageButton>(R.id.ib_boost))
        val offer = ShadowDialog.getLatestDialog()
        StandIn.tap(offer.findViewById(com.ralrofen.common.R.id.btn_boost))
        // Waits for a positive remaining time, since the boost starts asynchronously.
        StandIn.until { (BoostManager.instance.boostLiveData.value?.normalBoostsRemainTime ?: 0) > 0 }

        assertTrue(me.id in Members.server.boosts)
        // Adds the latest toast to the failure message, so a refused boost shows its reason.
        assertTrue("no boost: ${StandIn.toast()}", (BoostManager.instance.boostLiveData.value?.normalBoostsRemainTime ?: 0) > 0)
    }
}
