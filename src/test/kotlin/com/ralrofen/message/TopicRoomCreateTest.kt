package com.ralrofen.message

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.topicroom.ChatRoomCreateTopicDialog
import com.ralrofen.message.activity.ChatRoomTopicDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 35: a member creates a topic room of their own, which then opens as its host's room. */
@RunWith(RobolectricTestRunner::class)
class TopicRoomCreateTest {
    @Test
    fun createdRoomIsMineAndOpens() {
        val server = MessageBackend.server
        val (me, _) = MessageBackend.account("topicowner")
        MessageBackend.session(me, member = 1)
        StandIn.routes()
        synchronized(server.lock) { server.config["profileOptions"] = mapOf("topicBackground" to listOf(mapOf("coverId" to "cover_1", "coverUrl" to ""))) }
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = ChatRoomCreateTopicDialog(host, host) {}.apply { show() }
        // The covers come with the profile options; until one is chosen the room can't be created.
        val covers = dialog.findViewById<RecyclerView>(com.ralrofen.common.R.id.rvCover)
        MessageBackend.waitFor { covers.adapter!!.itemCount > 0 }
        val create = dialog.findViewById<TextView>(com.ralrofen.common.R.id.tvCreateTopic)
        dialog.findViewById<EditText>(com.ralrofen.common.R.id.etContent).setText("Book club")
        assertFalse(create.isEnabled)
        dialog.findViewById<EditText>(com.ralrofen.common.R.id.etDesContent).setText("We talk about the books we read, one a month, every Sunday.")
        MessageBackend.waitFor { create.isEnabled }

        StandIn.tap(create)
        val detail = StandIn.started(ChatRoomTopicDetailsActivity::class.java)
        val room = synchronized(server.lock) { server.topics.values.single { it["ownerId"] == me.id } }
        assertEquals("Book club", room["title"])
        assertEquals(room["roomId"], detail.getStringExtra("CHAT_ROOM_GROUP_ID"))
    }
}
