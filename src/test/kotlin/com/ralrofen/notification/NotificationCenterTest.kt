package com.ralrofen.notification

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import backend.Account
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.badgeview.QBadgeView
import com.ralrofen.common.data.entity.Notification
import com.ralrofen.common.net.ApiService
import com.ralrofen.discover.MemberTest
import com.ralrofen.discover.Members
import com.ralrofen.message.GetAnonymousChatNameManger
import com.ralrofen.message.MessageBackend
import com.ralrofen.message.fragment.ChatRoomAnonymousFragment
import com.ralrofen.message.room
import com.ralrofen.message.roomRow
import com.ralrofen.notification.activity.NotificationActivity
import com.ralrofen.notification.fragment.InteractiveFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** The Messages tab's bell and the main screen's Messages tab count the unread notifications; the notification center, opened from the bell, lists what other members did (a like, a view, a request for public photos, comments on my profile and moment, a like of my moment), newest first; unread rows show a dot; an anonymous room member's request to see my profile is accepted on its row, which keeps its label; a row deleted is gone on the server. */
@RunWith(RobolectricTestRunner::class)
class NotificationCenterTest : MemberTest() {
    /** Nora and finn on a fresh app: she posts a moment, then he is signed in; with the moment's id. */
    private fun norasMomentWithFinnSignedIn(): Triple<Account, Account, String> {
        StandIn.launch()
        val me = Members.add("nora", gender = 2, seeking = 1)
        val fan = Members.add("finn")
        Members.signIn(me)
        val moment = ApiService.api.postTimeline("Beach day", "", "").blockingFirst().data!!.timelineId
        Members.signIn(fan)
        return Triple(me, fan, moment)
    }

    /** The notification center that a tap on [bell] opens: its list. */
    private fun center(bell: View): RecyclerView {
        StandIn.tap(bell)
        val screen = StandIn.next(NotificationActivity::class.java)
        StandIn.until { screen.supportFragmentManager.fragments.any { it is InteractiveFragment && it.isResumed } }
        return screen.supportFragmentManager.fragments.filterIsInstance<InteractiveFragment>().first()
            .requireView().findViewById(com.ralrofen.common.R.id.rv_list)
    }

    @Test
    fun listsTheServersNotificationsAndDeletesOne() {
        // She posts a moment; he likes it, comments on it and on her profile.
        val (me, fan, moment) = norasMomentWithFinnSignedIn()
        ApiService.api.likeTimeline(moment).blockingFirst()
        ApiService.api.addTimelineComment(moment, "Great shot", "").blockingFirst()
        ApiService.api.addProfileComment(me.id.toInt(), "Hi Nora").blockingFirst()
        // She speaks in the anonymous room; there he taps her avatar on her row, which asks to see her profile.
        synchronized(Members.server.lock) { Members.server.deliver(me, null, "anonymous", mapOf("type" to "say_to_anonymous_group", "group_type" to "anonymous", "message" to "Hi all", "anonymous_name" to "Silver Lynx")) }
        val room = MessageBackend.room(fan, com.ralrofen.message.R.string.label_anonymous_chat_room, ChatRoomAnonymousFragment::class.java, mutableListOf())
        val list = room.requireView().findViewById<RecyclerView>(com.ralrofen.message.R.id.rv_list)
        StandIn.until { list.roomRow("Hi all") != null && GetAnonymousChatNameManger.getInstance().anonymousName.isNotEmpty() }
        StandIn.tap(list.roomRow("Hi all")!!.findViewById(com.ralrofen.message.R.id.imgAvatar))
        StandIn.until { synchronized(Members.server.lock) { Members.server.notifications.any { it["to"] == me.id && it["type"] == 25 } } }
        // He views her profile and taps its "Remind photo" tile.
        val grid = Members.album(Members.profileOfFan(fan, me))
        StandIn.tap(grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(com.ralrofen.profile.R.id.photo_request))
        StandIn.until { (fan.id to me.id) in Members.server.photoRequests }
        val main = StandIn.main(me)
        val tab = StandIn.tab(main, com.ralrofen.main.R.id.navigation_message)
        // The bell and the main screen's Messages tab show her 6 unread notifications.
        var bell = tab.requireView().findViewById<View>(com.ralrofen.message.R.id.ivMessageTopRightIcon)
        fun badge(v: View) = (v.parent as ViewGroup).children.filterIsInstance<QBadgeView>().single().badgeNumber
        fun badges() = badge(bell) to badge(main.findViewById(com.ralrofen.main.R.id.navigation_message))
        StandIn.until { badges() == 6 to 6 }
        assertEquals(6 to 6, badges())
        synchronized(Members.server.lock) { Members.server.notify(me.id, fan, 1, "liked you") }
        var rv = center(bell)
        @Suppress("UNCHECKED_CAST")
        fun rows() = (rv.adapter as BaseQuickAdapter<Notification, *>).data
        StandIn.until { rows().size == 7 }
        assertEquals(listOf("finn liked you", "finn asked you to post public photos", "finn viewed your profile", "asked to see your profile",
            "finn commented on your profile", "finn commented on your moment: Great shot", "finn liked your moment"), rows().map { it.description })
        // Unread rows show their dot; she accepts the anonymous request on its row, which then shows its label, also when reopened.
        fun shown(v: View) = v.isShown && v.width > 0 && v.height > 0
        fun row(i: Int, id: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(id)
        fun label() = row(3, R.id.btnRequestStatus).let { if (shown(it)) (it as TextView).text.toString() else "" }
        StandIn.until { rv.findViewHolderForAdapterPosition(3) != null }
        assertTrue(shown(row(0, R.id.iv_dot)) && shown(row(3, R.id.iv_dot)) && shown(row(3, R.id.btnAccess)) && shown(row(3, R.id.btnDecline)))
        StandIn.tap(row(3, R.id.btnAccess))
        StandIn.until { rows()[3].allowViewProfile == 1 }
        assertEquals("Accepted", label())
        rv = center(bell)
        StandIn.until { rows().size == 7 && rv.findViewHolderForAdapterPosition(3) != null }
        assertEquals("Accepted", label())

        StandIn.until { rv.findViewHolderForAdapterPosition(0) != null }
        StandIn.tap(rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.llDelete))
        StandIn.until { rows().size == 6 }
        assertEquals(rows().map { it.description }.reversed(), synchronized(Members.server.lock) { Members.server.notifications.filter { it["to"] == me.id }.map { it["description"] } })
        // He, signed in afterwards, finds her acceptance in his notification center.
        bell = StandIn.tab(StandIn.main(fan), com.ralrofen.main.R.id.navigation_message).requireView().findViewById(com.ralrofen.message.R.id.ivMessageTopRightIcon)
        rv = center(bell)
        StandIn.until { rows().isNotEmpty() }
        assertEquals(listOf(Notification.ANONYMOUS_CHAT_ACCEPTED_VIEW_PROFILE_REQUEST_26 to "nora accepted your request to see their profile"), rows().map { it.type to it.description })
    }

    @Test
    fun aLongRowKeepsItsTimeOnOneLine() {
        val (me, _, moment) = norasMomentWithFinnSignedIn()
        ApiService.api.addTimelineComment(moment, "What a great shot, the light on the water is lovely", "").blockingFirst()
        val rv = center(StandIn.tab(StandIn.main(me), com.ralrofen.main.R.id.navigation_message).requireView().findViewById(com.ralrofen.message.R.id.ivMessageTopRightIcon))
        // (Until the list comes, position 0 holds the loading view.)
        StandIn.until { rv.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.tv_time) != null }
        // The long text wraps in the width the row leaves it; "just now" stays on one line beside it.
        val time = rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_time)
        assertEquals("just now" to 1, time.text.trim() to time.lineCount)
    }
}
