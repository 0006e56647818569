/*
 * Tests the topic-room search screen against the in-process server. A helper seeds rooms that a
 * second member hosts and returns the searcher. Each test signs the searcher in, builds the search
 * activity and types a query. It then advances the main looper past the typing pause before
 * reading the result list's adapter. The second test also loads a further page and then changes
 * the query, to check that the new results replace the old ones rather than extend them.
 */
package com.ralrofen.message

import android.os.Looper
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import backend.Account
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.message.activity.ChatTopicRoomSearchActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.StandIn
import java.time.Duration

/** Searching the topic rooms lists the rooms whose title matches what was typed. */
@RunWith(RobolectricTestRunner::class)
class TopicRoomSearchTest {
    /** A new member who searches, and the topic rooms [titles] that another member hosts. */
    private fun searcherAmong(titles: List<String>): Account {
        val server = MessageBackend.server
        val (me, _) = MessageBackend.account("searcher")
        val (host, _) = MessageBackend.account("topichost")
        synchronized(server.lock) {
            for (title in titles) {
                val id = "topic_" + server.nextId()
                // nextId gives every room a fresh id, so rooms from one call never overwrite each
                // other. The host is both owner and only member of each room.
                server.topics[id] = linkedMapOf("roomId" to id, "title" to title, "description" to "", "coverId" to "", "coverUrl" to "",
                    "ownerId" to host.id, "userId" to host.id, "status" to 1)
                server.topicMembers[id] = mutableSetOf(host.id)
            }
        }
        return me
    }

    @Test
    fun searchListsTheMatchingRooms() {
        val me = searcherAmong(listOf("Jazz nights", "Hiking fans"))
        MessageBackend.session(me)
        val page = Robolectric.buildActivity(ChatTopicRoomSearchActivity::class.java).setup().get()
        page.findViewById<EditText>(R.id.etChatSearch).setText("jazz")
        // The search waits for typing to pause for half a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        @Suppress("UNCHECKED_CAST")
        val adapter = page.findViewById<RecyclerView>(R.id.rvChatSearchList).adapter as BaseQuickAdapter<ChatRoomTopicListEntity, *>
        MessageBackend.waitFor { adapter.data.isNotEmpty() }
        // The lowercase query "jazz" finds "Jazz nights", so the match ignores case, and "Hiking
        // fans" is left out.
        assertEquals(listOf("Jazz nights"), adapter.data.map { it.title })
    }

    @Test
    fun aNewSearchAfterAnotherPageListsOnlyItsRooms() {
        // One tango room plus 21 salsa rooms means the salsa results overflow one page. The wait
        // for 20 items below implies a first page of 20, which leaves 1 room for the second page.
        val me = searcherAmong(listOf("Tango club") + List(21) { "Salsa evening $it" })
        MessageBackend.session(me)
        val page = Robolectric.buildActivity(ChatTopicRoomSearchActivity::class.java).setup().get()
        val search = page.findViewById<EditText>(R.id.etChatSearch)
        search.setText("salsa")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        @Suppress("UNCHECKED_CAST")
        val adapter = page.findViewById<RecyclerView>(R.id.rvChatSearchList).adapter as BaseQuickAdapter<ChatRoomTopicListEntity, *>
        // The reader scrolls on to the second page of salsa rooms.
        val more = page.findViewById<SmartRefreshLayout>(R.id.srl_content_chat_search)
        // autoLoadMore sits inside the polling condition, so it is retried until the first 20
        // rooms have arrived and the layout accepts the load request.
        StandIn.until { adapter.data.size >= 20 && more.autoLoadMore() }
        // 20 + 1 = 21, so both pages are now in the adapter.
        MessageBackend.waitFor { adapter.data.size == 21 }

        search.setText("tango")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // Waiting for exactly one item shows the list was reset for the new query. Appending the
        // results would have left 22.
        MessageBackend.waitFor { adapter.data.size == 1 }
        assertEquals(listOf("Tango club"), adapter.data.map { it.title })
    }
}
