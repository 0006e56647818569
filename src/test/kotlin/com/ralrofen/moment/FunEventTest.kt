package com.ralrofen.moment

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import backend.companions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.CompanionCommentEntity
import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.moment.ui.companion.CompanionAddActivity
import com.ralrofen.moment.ui.companion.CompanionDiscussActivity
import com.ralrofen.moment.ui.companion.CompanionFragment
import com.ralrofen.moment.ui.companion.CompanionRequestActivity
import com.ralrofen.moment.ui.companion.CompanionUserDialog
import com.ralrofen.moment.ui.companion.CompanionUserListFragment
import com.shizhefei.view.indicator.RecyclerIndicatorView
import com.ralrofen.moment.widget.CompanionDatePicker
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** Jobs 45-48: fun events are created and listed, joined with the host's approval, and discussed. */
@RunWith(RobolectricTestRunner::class)
class FunEventTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    private val server get() = MomentBackend.server
    private val place = mapOf("country" to "US", "state" to "TX", "city" to "Austin")

    /** The App Center's fun events page (its list once loaded). */
    private fun events(): RecyclerView {
        val host = Robolectric.buildActivity(MomentBackend.Host::class.java).setup().get()
        val page = CompanionFragment().apply { arguments = bundleOf("key_profile_id" to 0) }
        host.show(page)
        val list = page.requireView().findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)
        StandIn.until { ((list.adapter as? BaseQuickAdapter<*, *>)?.data?.size ?: 0) > 0 }
        return list
    }

    private fun row(list: RecyclerView, title: String): View {
        val adapter = list.adapter as BaseQuickAdapter<*, *>
        val i = adapter.data.indexOfFirst { (it as CompanionEntity).title == title } + adapter.headerLayoutCount
        list.scrollToPosition(i)
        StandIn.until { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** An event on the server hosted by [host]; [attendee] already attends it. */
    private fun seed(host: String, title: String, open: Int, attendee: String? = null): String = synchronized(server.lock) {
        val id = server.nextId()
        server.companions.events[id] = linkedMapOf("companionId" to id, "userId" to host, "title" to title, "describe" to "A long enough description.",
            "type" to 100, "otherEventDesc" to "Hike", "departureTime" to backend.now() + 86_400, "expectedTime" to backend.now() + 90_000,
            "inviteType" to 2, "anyoneCanAttend" to open, "status" to 1, "created" to backend.now().toString())
        attendee?.let { server.companions.attendees[id] = linkedMapOf(it to 1) }
        id
    }

    @Test
    fun createdEventIsListed() {
        val host = MomentBackend.signIn("host", place)
        val intent = Intent(RuntimeEnvironment.getApplication(), CompanionAddActivity::class.java)
            .putExtra("KEY_SELECT_COMPANION_TYPE", "100").putExtra("KEY_SELECT_COMPANION_DESC", "Volleyball")
        val add = Robolectric.buildActivity(CompanionAddActivity::class.java, intent).setup().get()
        add.findViewById<EditText>(R.id.et_title).setText("Beach volleyball")
        add.findViewById<EditText>(R.id.et_content).setText("Two sets at the pier, bring water.")
        StandIn.tap(add.findViewById(R.id.startContainer))
        val picker = ShadowDialog.getShownDialogs().filterIsInstance<CompanionDatePicker>().last()
        StandIn.tap(picker.findViewById(com.ralrofen.common.R.id.tvDone))
        val post = ArrayList<View>().also { add.window.decorView.findViewsWithText(it, add.getString(com.ralrofen.common.R.string.post_upper), View.FIND_VIEWS_WITH_TEXT) }.first()
        StandIn.tap(post)
        StandIn.until { server.companions.events.values.any { it["userId"] == host.id } }

        MomentBackend.signIn("guest")
        val listed = (events().adapter as BaseQuickAdapter<*, *>).data.map { (it as CompanionEntity).userId to it.title }
        assertEquals(true, (host.id to "Beach volleyball") in listed)
    }

    @Test
    fun hostAcceptsAskToJoin() {
        val host = MomentBackend.signIn("organiser")
        val title = "Sunrise hike ${server.nextId()}"
        val id = seed(host.id, title, open = 0)
        val guest = MomentBackend.signIn("hiker", mapOf("verified" to 1))
        StandIn.tap(row(events(), title).findViewById(R.id.ll_requestJoin))
        val ask = StandIn.next(CompanionRequestActivity::class.java)
        ask.findViewById<EditText>(R.id.et_content).setText("Count me in")
        StandIn.tap(ask.findViewById(R.id.requestJoin))
        StandIn.until { server.companions.attendees[id]?.get(guest.id) == 0 }

        MomentBackend.use(host)
        StandIn.tap(row(events(), title).findViewById(R.id.tv_attendees_number))
        StandIn.until { ShadowDialog.getShownDialogs().any { it is CompanionUserDialog } }
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<CompanionUserDialog>().last()
        StandIn.until { dialog.findViewById<ViewPager2>(R.id.vp).adapter?.itemCount == 2 }
        StandIn.tap(dialog.findViewById<RecyclerIndicatorView>(R.id.indicatorView).getItemView(1))
        val pending = { dialog.fragmentManager.fragments.filterIsInstance<CompanionUserListFragment>().firstOrNull { it.arguments?.getInt("USER_STATUS") == 0 }
            ?.view?.findViewById<RecyclerView>(com.ralrofen.common.R.id.rv_list)?.findViewHolderForAdapterPosition(0)?.itemView }
        StandIn.until { pending() != null }
        StandIn.tap(pending()!!.findViewById(R.id.btnDecline))
        StandIn.until { server.companions.attendees.getValue(id)[guest.id] == 1 }
        assertEquals(1, server.companions.attendees.getValue(id)[guest.id])
    }

    @Test
    fun discussionShowsPostedComment() {
        val host = MomentBackend.signIn("planner")
        val title = "Board games ${server.nextId()}"
        val guest = MomentBackend.signIn("player")
        val id = seed(host.id, title, open = 1, attendee = guest.id)
        StandIn.tap(row(events(), title).findViewById(R.id.ll_requestJoin))
        val started = StandIn.started(CompanionDiscussActivity::class.java)
        val talk = Robolectric.buildActivity(CompanionDiscussActivity::class.java, started).setup().get()
        talk.findViewById<TextView>(R.id.et_comment).text = "I will bring snacks"
        StandIn.tap(talk.findViewById(R.id.tv_post))
        StandIn.until { server.companions.comments.values.any { it["companionId"] == id } }
        talk.finish()

        MomentBackend.use(host)
        val again = Robolectric.buildActivity(CompanionDiscussActivity::class.java, started).setup().get()
        val list = again.findViewById<RecyclerView>(R.id.dataList)
        StandIn.until { ((list.adapter as BaseQuickAdapter<*, *>).data.size) > 0 }
        val shown = (list.adapter as BaseQuickAdapter<*, *>).data.map { (it as CompanionCommentEntity).userId to it.content }
        assertEquals(listOf(guest.id to "I will bring snacks"), shown)
    }
}
