/*
 * Checks that the messages ticked on the room report page are what the report carries. A message
 * from another account is delivered to the "male" room, and the reporter's session and routes are
 * set up before ReportChatRoomMaleActivity is built. Done stays disabled until a row is ticked.
 * Tapping it posts a ReportChatRoomMsgEvent, which a subscriber registered only around that tap
 * records.
 */
package com.ralrofen.message

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.event.ReportChatRoomMsgEvent
import com.ralrofen.message.activity.ReportChatRoomMaleActivity
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.StandIn

/** The messages ticked in a room's history are what the report carries. */
@RunWith(RobolectricTestRunner::class)
class ChatRoomReportTest {
    /**
     * The ids are copied with toList, so any later change to the event's list does not alter what
     * was recorded.
     */
    class Reports { val got = mutableListOf<List<String>>(); @Subscribe fun on(e: ReportChatRoomMsgEvent) { got.add(e.itemSelectList.toList()) } }

    @Test
    fun tickedMessagesGoIntoTheReport() {
        val server = MessageBackend.server
        val (me, _) = MessageBackend.account("reporter")
        val (rude, _) = MessageBackend.account("rudeman")
        val bad = synchronized(server.lock) { server.deliver(rude, null, "male", mapOf("type" to "say_to_group", "message" to "Rude words")) }
        MessageBackend.session(me)
        StandIn.routes()
        val intent = Intent(RuntimeEnvironment.getApplication(), ReportChatRoomMaleActivity::class.java)
        val page = Robolectric.buildActivity(ReportChatRoomMaleActivity::class.java, intent).setup().get()
        @Suppress("UNCHECKED_CAST")
        val adapter = page.findViewById<RecyclerView>(R.id.rv_list).adapter as BaseQuickAdapter<ViewModelWithFlag, *>
        MessageBackend.waitFor { adapter.data.isNotEmpty() }
        val done = page.findViewById<TextView>(R.id.tvDone)
        // With nothing ticked, Done is disabled.
        assertFalse(done.isEnabled)

        // The item click listener is called directly, at the index of the rude message, which
        // ticks it.
        adapter.getOnItemClickListener()!!.onItemClick(adapter, page.findViewById(R.id.rv_list), adapter.data.indexOfFirst { it.item.message == "Rude words" })
        assertTrue(done.isEnabled)
        // @Subscribe defaults to ThreadMode.POSTING, so the event is delivered during the tap,
        // before the subscriber is unregistered.
        val reports = Reports().also { EventBus.getDefault().register(it) }
        StandIn.tap(done)
        EventBus.getDefault().unregister(reports)
        // The test expects exactly one report, carrying only the rude message's id.
        assertEquals(listOf(listOf(bad["message_id"])), reports.got)
    }
}
