package com.ralrofen.main

import com.alibaba.android.arouter.launcher.ARouter
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralrofen.common.R
import com.ralrofen.discover.Members
import com.ralrofen.main.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 10: a signed-in member's main screen shows the tabs of the parts that are built. */
@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @Test
    fun showsTheTabsOfASignedInMember() {
        StandIn.launch()
        Members.signIn(Members.add("ida"))
        ARouter.getInstance().build("/main/mainTab").navigation()
        val main = StandIn.next(MainActivity::class.java)
        val menu = main.findViewById<BottomNavigationView>(com.ralrofen.main.R.id.navigation).menu
        listOf(R.id.navigation_spark, R.id.navigation_message, R.id.navigation_contacts, R.id.navigation_profile)
            .forEach { assertEquals(true, menu.findItem(it)?.isVisible) }
    }
}
