/*
 * Tests the fun events (companion) screens against MomentBackend's server: events are created,
 * listed, joined and discussed. The helpers make a new account with profile fields, open a
 * member's events list, and seed an event straight into server.companions under its lock. Another
 * helper finds an event's row by title and scrolls it into view. One test creates an event with a
 * picked type and finds it listed. Another checks the end-date months after a start on the last
 * selectable day. The others have a host accept a join request from the attendees dialog and post
 * a comment in an event's discussion.
 */
package com.ralrofen.moment

import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import backend.Account
import backend.companions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.moment.ui.companion.CompanionAddActivity
import com.ralrofen.moment.ui.companion.CompanionDiscussActivity
import com.ralrofen.moment.ui.companion.CompanionFragment
import com.ralrofen.moment.ui.companion.CompanionRequestActivity
import com.ralrofen.moment.ui.companion.CompanionUserDialog
import com.ralrofen.moment.ui.companion.CompanionUserListFragment
import com.shizhefei.view.indicator.RecyclerIndicatorView
import com.ralrofen.moment.widget.CompanionDatePicker
import com.ralrofen.common.widget.datepicker.WheelView
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StandIn
import java.time.Duration

/** On the App Center's fun events page, events are created with a type and listed, joined with the host's approval, and discussed. */
@RunWith(RobolectricTestRunner::class)
class FunEventTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    /**
     * A getter, so each use reads MomentBackend.server again.
     */
    private val server get() = MomentBackend.server

    /** A new member on the stand-in, with [profile] fields. */
    private fun member(name: String, vararg profile: Pair<String, Any>) = StandIn.account("$name${server.nextId()}@example.com").also { it.profile.putAll(profile) }

    /** [a] signed in, on the App Center's fun events page (its list once loaded). */
    private fun events(a: Account): RecyclerView =
        MomentBackend.center(a, com.ralrofen.common.R.string.label_companion_tab, CompanionFragment::class.java).requireView().findViewById(com.ralrofen.common.R.id.rv_list)

    private fun row(list: RecyclerView, title: String): View {
        val adapter = list.adapter as BaseQuickAdapter<*, *>
        // i is a lambda that rereads the adapter's data on each call. A missing title gives
        // indexOfFirst -1, so i() is headerLayoutCount - 1, below the bound awaited next. With one
        // header and the title at data index 2, i() is 3.
        val i = { adapter.data.indexOfFirst { (it as CompanionEntity).title == title } + adapter.headerLayoutCount }
        StandIn.until { i() >= adapter.headerLayoutCount }
        list.scrollToPosition(i())
        // After scrollToPosition, the holder is only there once the list has laid it out, hence
        // this wait before the !!.
        StandIn.until { list.findViewHolderForAdapterPosition(i()) != null }
        return list.findViewHolderForAdapterPosition(i())!!.itemView
    }

    /** An event on the server hosted by [host]; [attendee] already attends it. */
    private fun seed(host: String, title: String, open: Int, attendee: String? = null): String = synchronized(server.lock) {
        val id = server.nextId()
        // Times count seconds from backend.now(): departure is one day ahead (86,400) and the
        // expected end 25 hours ahead (90,000). open is stored as anyoneCanAttend.
        server.companions.events[id] = linkedMapOf("companionId" to id, "userId" to host, "title" to title, "describe" to "A long enough description.",
            "type" to 100, "otherEventDesc" to "Hike", "departureTime" to backend.now() + 86_400, "expectedTime" to backend.now() + 90_000,
            "inviteType" to 2, "anyoneCanAttend" to open, "status" to 1, "created" to backend.now().toString())
        // An attendee is stored with status 1, the value the join test expects after Accept; a
        // request still awaiting the host is 0.
        attendee?.let { server.companions.attendees[id] = linkedMapOf(it to 1) }
        id
    }

    @Test
    fun createdEventIsListed() {
        val host = member("host", "country" to "US", "state" to "TX", "city" to "Austin", "verified" to 1)
        // Another member's event is seeded first, so the list already has a row before this host
        // posts.
        seed(member("other").id, "Picnic ${server.nextId()}", open = 1)
        val list = events(host)
        StandIn.tap(list.rootView.findViewById(R.id.imgAddCompanion))
        val add = StandIn.next(CompanionAddActivity::class.java)
        // A new event is open to anyone (anyoneCanAttend 1): its switch shows on.
        assertEquals(true, add.findViewById<CompoundButton>(R.id.checkbox).isChecked)
        StandIn.tap(add.findViewById(R.id.ll_content))
        // The picker lists the types the main screen asked the server for (has_companion_event).
        val types = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(com.ralrofen.common.R.id.recycler)
        // Once the popup shows as many rows as the server has types, the Sports row can be found
        // by its text.
        StandIn.until { types.childCount == server.companions.types.size }
        StandIn.tap((0 until types.childCount).map { types.getChildAt(it) }.single { "Sports" in MomentBackend.texts(it) })
        add.findViewById<EditText>(R.id.et_title).setText("Beach volleyball")
        add.findViewById<EditText>(R.id.et_content).setText("Two sets at the pier, bring water.")
        StandIn.tap(add.findViewById(R.id.startContainer))
        val picker = ShadowDialog.getShownDialogs().filterIsInstance<CompanionDatePicker>().last()
        // tvDone is tapped without turning any wheel, so the picker's initial start is accepted.
        StandIn.tap(picker.findViewById(com.ralrofen.common.R.id.tvDone))
        val post = ArrayList<View>().also { add.window.decorView.findViewsWithText(it, add.getString(com.ralrofen.common.R.string.post_upper), View.FIND_VIEWS_WITH_TEXT) }.first { (it as TextView).text.toString().equals(add.getString(com.ralrofen.common.R.string.post_upper), true) }
        StandIn.tap(post)
        StandIn.until { synchronized(server.lock) { server.companions.events.values.any { it["userId"] == host.id } } }
        // The server stores type 4 for the Sports choice. The row found below must show the title
        // in quotes and the type name.
        assertEquals(4, synchronized(server.lock) { server.companions.events.values.single { it["userId"] == host.id }["type"] })

        // The events page loads again on the post and shows it with its type.
        assertEquals(true, MomentBackend.texts(row(list, "Beach volleyball")).containsAll(listOf("\"Beach volleyball\"", "Sports")))
    }

    @Test
    fun endMonthsStopAtTheLatestEnd() {
        val list = events(member("planner", "country" to "US", "state" to "TX", "city" to "Austin", "verified" to 1))
        StandIn.tap(list.rootView.findViewById(R.id.imgAddCompanion))
        val add = StandIn.next(CompanionAddActivity::class.java)
        StandIn.tap(add.findViewById(R.id.startContainer))
        val picker = ShadowDialog.getShownDialogs().filterIsInstance<CompanionDatePicker>().last()
        fun wheel(id: Int) = picker.findViewById<WheelView>(id)
        // The start on its last day, 31 December next year: the end may be at most 14 days later, in January.
        listOf(R.id.yearView, R.id.monthView, R.id.dayView).forEach { wheel(it).selectItem(wheel(it).adapter!!.itemsCount - 1) }
        StandIn.tap(picker.findViewById(R.id.endTime))
        // After endTime is tapped, the same picker's month wheel is read, and its items are
        // compared as the labels getItem returns.
        val months = wheel(R.id.monthView).adapter!!
        assertEquals(listOf("Jan"), (0 until months.itemsCount).map { months.getItem(it) })
    }

    @Test
    fun hostAcceptsAskToJoin() {
        val host = member("organiser")
        val title = "Sunrise hike ${server.nextId()}"
        // open = 0 makes the event ask-to-join, so the guest's request is stored as status 0,
        // awaiting the host.
        val id = seed(host.id, title, open = 0)
        val guest = member("hiker", "verified" to 1)
        StandIn.tap(row(events(guest), title).findViewById(R.id.ll_requestJoin))
        val ask = StandIn.next(CompanionRequestActivity::class.java)
        ask.findViewById<EditText>(R.id.et_content).setText("Count me in")
        StandIn.tap(ask.findViewById(R.id.requestJoin))
        StandIn.until { server.companions.attendees[id]?.get(guest.id) == 0 }

        StandIn.tap(row(events(host), title).findViewById(R.id.tv_attendees_number))
        StandIn.until { ShadowDialog.getShownDialogs().any { it is CompanionUserDialog } }
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<CompanionUserDialog>().last()
        // The pager has two pages, and indicator item 1 selects the second, whose list fragment
        // has USER_STATUS 0.
        StandIn.until { dialog.findViewById<ViewPager2>(R.id.vp).adapter?.itemCount == 2 }
        StandIn.tap(dialog.findViewById<RecyclerIndicatorView>(R.id.indicatorView).getItemView(1))
        // pending is a lambda, so each call looks the fragment and its list up again instead of
        // holding a view from an earlier layout.
        val pending = { dialog.fragmentManager.fragments.filterIsInstance<CompanionUserListFragment>().firstOrNull { it.arguments?.getInt("USER_STATUS") == 0 }
            ?.view?.findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list) }
        StandIn.until { (pending()?.adapter as? BaseQuickAdapter<*, *>)?.data?.isNotEmpty() == true }
        // The bottom sheet's height comes from the device's window; here its list is laid out at a phone's size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // The list is measured and laid out at 320 by 480 pixels, so position 0 gets a view
        // holder.
        pending()!!.apply { measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY)); layout(0, 0, 320, 480) }
        // The view found by the id btnDecline is the one labelled Accept, as the next line checks.
        val accept = pending()!!.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.btnDecline)
        assertEquals("Accept", accept.text.toString())
        accept.performClick()
        // The app has the answer once the guest leaves the awaiting list (its events row then counts him); ended before, the test left
        // the answer to come in after it, where it could lay the page out as the next test starts.
        StandIn.until { (pending()?.adapter as? BaseQuickAdapter<*, *>)?.data?.isEmpty() != false }
        // 1 in the attendees map is the accepted status, replacing the 0 stored by the request.
        assertEquals(1, server.companions.attendees.getValue(id)[guest.id])
    }

    @Test
    fun discussionShowsPostedComment() {
        val title = "Board games ${server.nextId()}"
        val guest = member("player")
        // The guest already attends, so the ll_requestJoin tap opens the discussion instead of a
        // request page.
        val id = seed(member("planner").id, title, open = 1, attendee = guest.id)
        StandIn.tap(row(events(guest), title).findViewById(R.id.ll_requestJoin))
        val talk = StandIn.next(CompanionDiscussActivity::class.java)
        val list = talk.findViewById<RecyclerView>(R.id.dataList)
        StandIn.until { list.isShown }
        talk.findViewById<TextView>(R.id.et_comment).text = "I will bring snacks"
        StandIn.tap(talk.findViewById(R.id.tv_post))
        // seen scans the texts of every child row currently shown, so the check passes wherever
        // the comment lands in the list.
        val seen = { (0 until list.childCount).any { "I will bring snacks" in MomentBackend.texts(list.getChildAt(it)) } }
        StandIn.until(seen)
        // This pairs the authors of the server's comments on this event, which must be only the
        // guest, with the on-screen check, in one assertion.
        assertEquals(listOf(guest.id) to true, server.companions.comments.values.filter { it["companionId"] == id }.map { it["userId"] } to seen())
    }
}
