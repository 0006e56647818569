/*
 * Tests of the long-press menus in the chat between two matched accounts from MessageBackend. Bob
 * opens the match with "Hi Ann", and `heard` collects what reaches him from Ann. The `menu` helper
 * waits for the history to load and long-presses a row, then taps either an entry in the reaction
 * grid or a menu item. The list shows the newest message at position 0. Every WsManager the
 * helpers open goes into `sockets` and is stopped after each test.
 */
package com.ralrofen.message

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.activity.ChatActivity
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.fragment.ChatFragment
import com.ralrofen.message.msgenum.MessageReactionTypeIdEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import ok.WsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.StandIn
import start.tapRow

/** A heart on a message and an unsent message, from the chat's long-press menus, show on both sides of the chat. */
@RunWith(RobolectricTestRunner::class)
class ChatReactionsTest {
    /**
     * The MessageBackend helpers add the sockets they open to this list, so close() can stop them
     * all.
     */
    private val sockets = mutableListOf<WsManager>()

    @After
    fun close() = sockets.forEach { it.stopConnect() }

    @Suppress("UNCHECKED_CAST")
    private fun rows(chat: ChatActivity) = chat.findViewById<RecyclerView>(R.id.rv_list).adapter as BaseQuickAdapter<ChatMessageViewEntity, *>

    /** The long-press menu of row [position] (the chat's history loaded), and its item [item] (in the menu's reaction grid when [reaction]). */
    private fun menu(chat: ChatActivity, position: Int, item: Int, reaction: Boolean = false) {
        val page = chat.supportFragmentManager.all().filterIsInstance<ChatFragment>().single()
        // The test waits until ChatFragment has finished requesting the history, so row positions
        // no longer shift.
        StandIn.until { !page.isRequesting() }
        val rv = chat.findViewById<RecyclerView>(R.id.rv_list)
        StandIn.until { rv.findViewHolderForAdapterPosition(position) != null }
        // The long-press goes on the message's text view, which is where the menu is attached.
        rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.tv_conversation).performLongClick()
        // The menu is a PopupWindow, read through the application shadow's latest popup.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        if (reaction) popup.findViewById<RecyclerView>(R.id.rvReactionView).tapRow(item) else StandIn.tap(popup.findViewById(item))
    }

    @Test
    fun myHeartAndMyUnsendShowAndReachTheMatch() {
        val (ann, _) = MessageBackend.account("heartann")
        val (bob, bobToken) = MessageBackend.account("heartbob")
        val heard = MessageBackend.matched(ann, bob, bobToken, "Hi Ann", sockets)
        val chat = MessageBackend.chat(ann, bob, sockets)
        MessageBackend.waitFor { rows(chat).data.isNotEmpty() }

        // Entry 0 of the reaction grid is the heart, which reaches Bob as a "reaction" with the
        // LOVE type id.
        menu(chat, 0, 0, reaction = true)
        MessageBackend.waitFor { heard.isNotEmpty() }
        assertEquals("reaction" to MessageReactionTypeIdEnum.LOVE.value, heard.single().let { it.type to it.typeId })
        // The row shows the heart under the message.
        assertNotNull(chat.findViewById<RecyclerView>(R.id.rv_list).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<ImageView>(R.id.img_reaction_first).takeIf { it.visibility == View.VISIBLE }?.drawable)

        chat.findViewById<EditText>(R.id.etInput).setText("Wrong chat, sorry")
        StandIn.tap(chat.findViewById(R.id.btnSend))
        // After Ann's text is sent, it becomes row 0, above Bob's greeting.
        MessageBackend.waitFor { rows(chat).data.size == 2 }
        menu(chat, 0, R.id.recall)
        // Unsending asks for confirmation; btn_right confirms.
        StandIn.tap(ShadowDialog.getLatestDialog().findViewById(com.ralrofen.common.R.id.btn_right))
        MessageBackend.waitFor { heard.any { it.type == "recall" } }
        // The recall names the id of the text Bob heard second, the one Ann just sent.
        assertEquals(heard[1].messageId, heard.single { it.type == "recall" }.messageId)
        assertEquals(MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value, rows(chat).data[0].webSocketData!!.typeId)
    }

    @Test
    fun theMatchsUnsendAndReactionShowInMyOpenChat() {
        val server = MessageBackend.server
        val (ann, _) = MessageBackend.account("seeann")
        val (bob, bobToken) = MessageBackend.account("seebob")
        // Ann's "Coffee?" is delivered to Bob before the match, and the returned map holds its
        // message_id.
        val mine = synchronized(server.lock) { server.deliver(ann, bob.id, null, mapOf("message" to "Coffee?")) }
        MessageBackend.matched(ann, bob, bobToken, "Hi Ann", sockets)
        val chat = MessageBackend.chat(ann, bob, sockets)
        // The rows are Bob's greeting at 0 and Ann's "Coffee?" at 1.
        MessageBackend.waitFor { rows(chat).data.size == 2 }
        val hello = rows(chat).data[0].webSocketData!!.messageId

        // Both events are sent from the first socket in the list, addressed to Ann.
        sockets[0].sendMessage(JsonUtil.toJson(mapOf("type" to "reaction", "type_id" to MessageReactionTypeIdEnum.KISS.value, "status" to 1,
            "message_id" to mine["message_id"], "to_uid" to ann.id)))
        sockets[0].sendMessage(JsonUtil.toJson(mapOf("type" to "recall", "message_id" to hello, "to_uid" to ann.id)))
        MessageBackend.waitFor { rows(chat).data[0].webSocketData!!.typeId == MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value }

        assertEquals(MessageTypeIdEnum.MESSAGE_TYPE_RE_CALL.value, rows(chat).data[0].webSocketData!!.typeId)
        // The kiss lands on Ann's "Coffee?" row.
        assertEquals(listOf(MessageReactionTypeIdEnum.KISS.value), rows(chat).data[1].webSocketData!!.reactionInfo.map { it.type })
    }
}
