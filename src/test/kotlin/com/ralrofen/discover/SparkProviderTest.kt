/*
 * This test checks the card filter that SparkProvider's service builds for the signed-in member.
 */
package com.ralrofen.discover

import com.ralrofen.common.router.provider.SparkProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Other parts get the card filter from the spark provider ARouter finds. */
@RunWith(RobolectricTestRunner::class)
class SparkProviderTest : MemberTest() {
    @Test
    fun filterFollowsTheSignedInMember() {
        StandIn.launch()
        Members.signIn(Members.add("sara", gender = 2, seeking = 1))

        // The `!!` fails the test if no service was found.
        val params = SparkProvider.instance.service!!.getFilterParams()

        // The gender arrives as an Int 2 and the seeking as the Long 1L; assertEquals compares
        // boxed values, so the type matters.
        assertEquals(2, params["find[gender]"])
        assertEquals(1L, params["find[seeking]"])
        // The photo flag is the string "1".
        assertEquals("1", params["find[photo]"])
    }
}
