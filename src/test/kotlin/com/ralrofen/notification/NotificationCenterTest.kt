package com.ralrofen.notification

import com.ralrofen.common.data.entity.Notification
import com.ralrofen.common.router.go
import com.ralrofen.discover.MemberTest
import com.ralrofen.discover.Members
import com.ralrofen.notification.activity.NotificationActivity
import com.ralrofen.notification.fragment.InteractiveFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 53: the notification center lists what other members did, newest first. */
@RunWith(RobolectricTestRunner::class)
class NotificationCenterTest : MemberTest() {
    @Test
    fun listsTheServersNotifications() {
        StandIn.launch()
        val me = Members.add("nora", gender = 2, seeking = 1)
        val fan = Members.add("finn")
        synchronized(Members.server.lock) {
            Members.server.notify(me.id, fan, 2, "viewed your profile")
            Members.server.notify(me.id, fan, 1, "liked you")
        }
        Members.signIn(me)

        go("/Notification/notification")
        val screen = StandIn.next(NotificationActivity::class.java)
        StandIn.until { screen.supportFragmentManager.fragments.any { it is InteractiveFragment && it.isResumed } }
        val page = screen.supportFragmentManager.fragments.filterIsInstance<InteractiveFragment>().first()
        @Suppress("UNCHECKED_CAST")
        fun rows() = (page.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(com.ralrofen.common.R.id.rv_list).adapter
            as com.chad.library.adapter.base.BaseQuickAdapter<Notification, *>).data
        StandIn.until { rows().size == 2 }

        assertEquals(listOf("finn liked you", "finn viewed your profile"), rows().map { it.description })
    }
}
