package com.ralrofen.main

import android.widget.Button
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.R
import com.ralrofen.common.dialog.PPSAUpdateBottomDialog
import com.ralrofen.discover.Members
import com.ralrofen.main.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/**
 * Job 11: at the session's start the main screen asks a member who agreed to an older PPSA to agree
 * to the latest one.
 */
@RunWith(RobolectricTestRunner::class)
class SessionPromptsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    @Test
    fun newerPpsaIsAskedForAndAgreed() {
        StandIn.launch()
        val member = Members.add("lou").also { it.profile["agreedPpsaId"] = "1" }
        synchronized(StandIn.server.lock) {
            StandIn.server.config["ppsa"] = mapOf("id" to 2, "content" to "", "created" to "", "reason" to "", "start_time" to "",
                "topic" to "Terms", "updated" to "", "version_no" to "2")
        }
        Members.signIn(member)
        ARouter.getInstance().build("/main/mainTab").navigation()
        val main = StandIn.next(MainActivity::class.java)
        val dialog = { main.supportFragmentManager.fragments.filterIsInstance<PPSAUpdateBottomDialog>().firstOrNull() }
        StandIn.until { dialog()?.view != null }
        StandIn.tap(dialog()!!.requireView().findViewById<Button>(R.id.btn_right))
        StandIn.until { member.profile["agreedPpsaId"] == "2" }
        assertEquals("2", member.profile["agreedPpsaId"])
        synchronized(StandIn.server.lock) { StandIn.server.config.remove("ppsa") }
    }
}
