package com.ralrofen.message

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.message.activity.ChatActivity
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.TenorSearchResult
import com.ralrofen.message.fragment.ChatMorePanelFragment
import com.ralrofen.message.fragment.ChatTenorFragment
import com.ralrofen.message.fragment.MessageGalleryFragment
import com.ralrofen.message.fragment.MessageStickerFragment
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import ok.WsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.StandIn
import start.tapRow

/** In the chat with a match, a sticker from the sticker panel, a GIF from its GIF page and a photo picked in the gallery panel reach the match. */
@RunWith(RobolectricTestRunner::class)
class ChatPanelsTest {
    private val sockets = mutableListOf<WsManager>()

    @After
    fun close() = sockets.forEach { it.stopConnect() }

    /** The list [id] on the page of type [T] that [activity] shows. */
    private inline fun <reified T : Fragment> list(activity: androidx.fragment.app.FragmentActivity, id: Int) =
        activity.supportFragmentManager.all().filterIsInstance<T>().firstOrNull()?.view?.findViewById<RecyclerView>(id)

    @Test
    fun stickerAndPickedPhotoReachTheMatch() {
        val server = StandIn.server
        val ann = StandIn.account("panelann${server.nextId()}@example.com")
        val (bob, bobToken) = MessageBackend.account("panelbob")
        val heard = MessageBackend.matched(ann, bob, bobToken, "Hi Ann", sockets)
        StandIn.photos()
        // An earlier test's main screen left its GIF categories in memory; this one's load (which clears them first) is awaited below.
        TenorGifManager.getInstance().tenorCategoriesEntity = null

        // Messages tab, the conversation with Bob.
        val chat = MessageBackend.chat(ann, bob, sockets)

        // The sticker panel (its GIF page has a tab per category that the main screen loads), its first page, its first sticker.
        StandIn.until { TenorGifManager.getInstance().tenorCategoriesEntity?.tags.orEmpty().isNotEmpty() }
        StandIn.tap(chat.findViewById(R.id.img_send_sticker))
        StandIn.until { list<MessageStickerFragment>(chat, R.id.item_recycler) != null }
        list<MessageStickerFragment>(chat, R.id.item_recycler)!!.tapRow(0)
        StandIn.until { heard.isNotEmpty() }
        assertEquals(MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value, heard.single().typeId)
        assertEquals(ChatStickerHelper.stickerApngList.first().id, heard.single().message)

        // The GIF tab (after the sticker and custom sticker tabs): agree to Tenor's terms, then the first GIF of the first category.
        list<MessageStickerFragment>(chat, com.ralrofen.common.R.id.tab_recycler)!!.tapRow(2)
        StandIn.until { chat.findViewById<View>(R.id.tvTenorPrivacyAgree)?.isShown == true }
        StandIn.tap(chat.findViewById(R.id.tvTenorPrivacyAgree))
        fun gifs() = list<ChatTenorFragment>(chat, R.id.rvTenorList)
        StandIn.until { (gifs()?.adapter as? BaseQuickAdapter<*, *>)?.data.orEmpty().isNotEmpty() && gifs()!!.findViewHolderForAdapterPosition(0) != null }
        StandIn.tap(gifs()!!.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.imgTenorGif))
        StandIn.until { heard.size == 2 }
        assertEquals(MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value, heard[1].typeId)
        assertTrue(heard[1].url.startsWith(server.baseUrl + "files/gif_happy_"))

        // More, the gallery, the photo after the camera tile, send.
        StandIn.tap(chat.findViewById(R.id.img_chat_more))
        StandIn.until { list<ChatMorePanelFragment>(chat, R.id.recycler) != null }
        list<ChatMorePanelFragment>(chat, R.id.recycler)!!.tapRow(0)
        StandIn.until { list<MessageGalleryFragment>(chat, com.ralrofen.common.R.id.recycler)?.adapter?.itemCount == 2 }
        list<MessageGalleryFragment>(chat, com.ralrofen.common.R.id.recycler)!!.tapRow(1)
        StandIn.tap(chat.findViewById(R.id.btnSend))
        StandIn.until { heard.size == 3 }
        assertEquals(MessageTypeIdEnum.IMAGE.value, heard[2].typeId)
        assertTrue(heard[2].url.startsWith(server.baseUrl + "files/"))

        // All show in the chat.
        @Suppress("UNCHECKED_CAST")
        val rows = (chat.findViewById<RecyclerView>(R.id.rv_list).adapter as BaseQuickAdapter<ChatMessageViewEntity, *>).data
        StandIn.until { rows.size == 4 }
        assertEquals(listOf(MessageTypeIdEnum.IMAGE.value, MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value, MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value),
            rows.take(3).map { it.webSocketData?.typeId })
    }

    /** A search on the GIF page lists the GIFs of the words typed, not those of the page's category. */
    @Test
    fun gifSearchListsTheTypedWords() {
        val ann = StandIn.account("gifann${StandIn.server.nextId()}@example.com")
        val (bob, bobToken) = MessageBackend.account("gifbob")
        MessageBackend.matched(ann, bob, bobToken, "Hi Ann", sockets)
        TenorGifManager.getInstance().tenorCategoriesEntity = null
        val chat = MessageBackend.chat(ann, bob, sockets)
        StandIn.until { TenorGifManager.getInstance().tenorCategoriesEntity?.tags.orEmpty().isNotEmpty() }
        StandIn.tap(chat.findViewById(R.id.img_send_sticker))
        StandIn.until { list<MessageStickerFragment>(chat, com.ralrofen.common.R.id.tab_recycler) != null }
        list<MessageStickerFragment>(chat, com.ralrofen.common.R.id.tab_recycler)!!.tapRow(2)
        StandIn.until { chat.findViewById<View>(R.id.tvTenorPrivacyAgree)?.isShown == true }
        StandIn.tap(chat.findViewById(R.id.tvTenorPrivacyAgree))
        @Suppress("UNCHECKED_CAST")
        fun gifs() = (list<ChatTenorFragment>(chat, R.id.rvTenorList)?.adapter as? BaseQuickAdapter<TenorSearchResult, *>)?.data.orEmpty().map { it.id }
        StandIn.until { gifs().isNotEmpty() }

        // The search button, the words "love", the keyboard's search key.
        StandIn.tap(chat.findViewById(R.id.imgTenorEntrance))
        chat.findViewById<EditText>(R.id.et_tenor_search_gifs).apply { setText("love"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        StandIn.until { gifs().isNotEmpty() }
        assertEquals(listOf("gif_love_1", "gif_love_2"), gifs())
    }
}
