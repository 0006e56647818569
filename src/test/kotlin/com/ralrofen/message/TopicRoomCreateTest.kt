/*
 * Drives the topic-room creation dialog end to end against the in-process test server. The member
 * and the profile options are set up under the server's lock, and the topic list is opened in a
 * room screen. The create dialog is then filled in, and the room the server stores is matched
 * against the detail screen that opens. Sockets opened by the room screen are collected and
 * stopped after the test, so no connection outlives it.
 */
package com.ralrofen.message

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.topicroom.ChatRoomCreateTopicDialog
import com.ralrofen.common.topicroom.ChatRoomTopicListFragment
import com.ralrofen.message.activity.ChatRoomTopicDetailsActivity
import ok.WsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import start.StandIn

/** A member creates a topic room of their own from the Messages tab's topic rooms, which then opens as its host's room. */
@RunWith(RobolectricTestRunner::class)
class TopicRoomCreateTest {
    /**
     * MessageBackend.room is handed this list, and close stops every connection collected in it
     * after each test.
     */
    private val sockets = mutableListOf<WsManager>()

    @After
    fun close() = sockets.forEach { it.stopConnect() }

    @Test
    fun createdRoomIsMineAndOpens() {
        val server = MessageBackend.server
        val (me, _) = MessageBackend.account("topicowner")
        // The server reads this state from other threads, so both writes are made under its lock
        // and before the screen opens. The dialog's first fetch then already sees the member flag
        // and the one cover option.
        synchronized(server.lock) {
            me.profile["member"] = 1
            server.config["profileOptions"] = mapOf("topicBackground" to listOf(mapOf("coverId" to "cover_1", "coverUrl" to "")))
        }
        val topics = MessageBackend.room(me, R.string.label_chat_room_topics_list, ChatRoomTopicListFragment::class.java, sockets)
        StandIn.tap(topics.requireView().findViewById(com.ralrofen.common.R.id.imgCreateTopic))
        val dialog = ShadowDialog.getLatestDialog() as ChatRoomCreateTopicDialog
        // The covers come with the profile options; until one is chosen the room can't be created.
        val covers = dialog.findViewById<RecyclerView>(com.ralrofen.common.R.id.rvCover)
        // The cover list fills only once the profile options have reached the dialog, so the
        // fields are typed after that.
        MessageBackend.waitFor { covers.adapter!!.itemCount > 0 }
        val create = dialog.findViewById<TextView>(com.ralrofen.common.R.id.tvCreateTopic)
        dialog.findViewById<EditText>(com.ralrofen.common.R.id.etContent).setText("Book club")
        // Only the title is typed so far, and creation is still disabled, so the description is
        // required as well.
        assertFalse(create.isEnabled)
        dialog.findViewById<EditText>(com.ralrofen.common.R.id.etDesContent).setText("We talk about the books we read, one a month, every Sunday.")
        MessageBackend.waitFor { create.isEnabled }

        StandIn.tap(create)
        val detail = StandIn.started(ChatRoomTopicDetailsActivity::class.java)
        // single fails the test if the member owns no room or more than one, so exactly one room
        // was stored.
        val room = synchronized(server.lock) { server.topics.values.single { it["ownerId"] == me.id } }
        assertEquals("Book club", room["title"])
        // The detail screen carries the stored room's id under CHAT_ROOM_GROUP_ID, which ties the
        // opened screen to that room.
        assertEquals(room["roomId"], detail.getStringExtra("CHAT_ROOM_GROUP_ID"))
    }
}
