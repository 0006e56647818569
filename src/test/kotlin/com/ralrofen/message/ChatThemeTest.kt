package com.ralrofen.message

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Account
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.message.activity.ChatActivity
import com.ralrofen.message.activity.ChatSelectOriginThemeActivity
import com.ralrofen.message.activity.ChatSelectThemeActivity
import com.ralrofen.message.fragment.ChatMorePanelFragment
import com.ralrofen.payment.activity.PaymentActivity
import ok.WsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn
import start.tapRow

/**
 * From a chat's More panel, a member with a plan sets a wallpaper on the conversation, which the chat shows and its
 * theme page opens on; one without is sent to the paywall instead.
 */
@RunWith(RobolectricTestRunner::class)
class ChatThemeTest {
    private fun View.textViews(): List<TextView> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).textViews() } else listOfNotNull(this as? TextView)

    private fun RecyclerView.click(match: (ChatBackgroundListEntity) -> Boolean) {
        @Suppress("UNCHECKED_CAST") val adapter = adapter as BaseQuickAdapter<ChatBackgroundListEntity, *>
        MessageBackend.waitFor { adapter.data.any(match) }
        adapter.getOnItemClickListener()!!.onItemClick(adapter, this, adapter.data.indexOfFirst(match))
    }

    private val sockets = mutableListOf<WsManager>()

    @After
    fun close() = sockets.forEach { it.stopConnect() }

    /** The [chat]'s More panel, its theme item: the theme page it opens. */
    private fun themePage(chat: ChatActivity): ChatSelectThemeActivity {
        StandIn.tap(chat.findViewById(R.id.img_chat_more))
        fun more() = chat.supportFragmentManager.all().filterIsInstance<ChatMorePanelFragment>().firstOrNull()?.view?.findViewById<RecyclerView>(R.id.recycler)
        StandIn.until { more() != null }
        more()!!.tapRow(1) // the theme item, after the gallery
        return StandIn.next(ChatSelectThemeActivity::class.java)
    }

    /**
     * Signs [me] in, opens the chat with [other] from the Messages tab, then More, the theme item and the
     * wallpapers; picks the second one and taps Save.
     */
    private fun pickAndSave(me: Account, other: Account): Pair<ChatActivity, ChatSelectOriginThemeActivity> {
        val server = StandIn.server
        synchronized(server.lock) {
            server.likes[me.id to other.id] = 1L; server.likes[other.id to me.id] = 1L
            server.deliver(other, me.id, null, mapOf("type" to "say", "message" to "Hi"))
        }
        val chat = MessageBackend.chat(me, other, sockets)
        themePage(chat).findViewById<RecyclerView>(R.id.rvChatSearchList).click { it.type == 1 }
        val themes = StandIn.next(ChatSelectOriginThemeActivity::class.java)
        themes.findViewById<RecyclerView>(R.id.rvChatSearchList).click { it.attachId == "wallpaper_2" }
        val save = themes.window.decorView.textViews().first { it.text.toString().equals("save", true) }
        assertTrue(save.isEnabled)
        StandIn.tap(save)
        return chat to themes
    }

    private fun account(name: String, member: Int) = StandIn.account("$name${StandIn.server.nextId()}@example.com")
        .also { synchronized(StandIn.server.lock) { it.profile["member"] = member } }

    @Test
    fun memberWithAPlanSetsTheWallpaper() {
        val (me, other) = account("themegold", 1) to account("themeother", 0)
        val (chat, themes) = pickAndSave(me, other)
        MessageBackend.waitFor { themes.isFinishing }
        assertEquals("wallpaper_2", MessageBackend.server.messageRoutes.wallpaper(me.id, other.id))

        // The chat shows it, and so does the chat opened anew from the Messages tab, whose theme page opens on it.
        fun ChatActivity.wallpaper() = findViewById<ImageView>(R.id.imgChatBackground).drawable
        StandIn.until { chat.wallpaper() != null }
        assertNotNull(chat.wallpaper())
        val again = MessageBackend.chat(me, other, sockets)
        StandIn.until { again.wallpaper() != null }
        assertNotNull(again.wallpaper())
        @Suppress("UNCHECKED_CAST")
        val shown = themePage(again).findViewById<RecyclerView>(R.id.rvChatSearchList).adapter as BaseQuickAdapter<ChatBackgroundListEntity, *>
        StandIn.until { shown.data.isNotEmpty() }
        assertEquals("wallpaper_2", shown.data.first().attachId)
    }

    @Test
    fun memberWithoutAPlanIsSentToThePaywall() {
        val (me, other) = account("themefree", 0) to account("themeother", 0)
        pickAndSave(me, other)
        StandIn.started(PaymentActivity::class.java)
        assertNull(MessageBackend.server.messageRoutes.wallpaper(me.id, other.id))
    }
}
