package com.ralrofen.agora

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import backend.Account
import com.ralrofen.common.data.MessageVideoStatusEnum
import com.ralrofen.common.data.entity.AgoraCallVideoSignalStatus
import com.ralrofen.common.data.entity.SendAgoraSignalMessageEntity
import com.ralrofen.common.data.entity.SendMessageEntity
import com.ralrofen.common.data.entity.VideoStatus
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.MessageBackend
import com.ralrofen.message.R
import com.ralrofen.message.activity.ChatActivity
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import io.agora.chat.callkit.EaseCallKit
import io.agora.chat.callkit.general.EaseCallAction
import io.agora.chat.callkit.general.EaseCallAction.*
import ok.WsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import start.StandIn
import java.time.Duration

/**
 * A video call between Ann's app, in her chat with her match Bob, and Bob's device (his socket, where his
 * call kit's signals come and go). The call image invites Bob; the call kit (its page's buttons) answers, refuses and
 * hangs up; each end goes through the app's call kit listener, and the chat shows the call's row, never its signals.
 */
@RunWith(RobolectricTestRunner::class)
class VideoCallTest {
    private val sockets = mutableListOf<WsManager>()
    private lateinit var ann: Account
    private lateinit var heard: MutableList<CommonMessageResponseEntity>
    private lateinit var chat: ChatActivity
    private val kit get() = EaseCallKit.getInstance()

    @After
    fun close() = sockets.forEach { it.stopConnect() }

    /** Ann, with a plan, in her chat with Bob, who said "Call me?"; what her app sends Bob's device lands in [heard]. */
    private fun open(name: String): Account {
        ann = MessageBackend.account("${name}ann").first.apply { profile["member"] = 1 }
        val (bob, bobToken) = MessageBackend.account("${name}bob")
        heard = MessageBackend.matched(ann, bob, bobToken, "Call me?", sockets)
        chat = MessageBackend.chat(ann, bob, sockets)
        // A frame waits for the clock to move, then is due at once (Robolectric frees frames after the test): free, each frame moved
        // the clock 15 ms, so an animation under way as a wait idled the looper (a row's change, the Me tab's score ring) lengthened the call.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
        return bob
    }

    /** Waits (the clock standing still) until Bob's device has heard Ann's kit's [action]. */
    private fun hear(action: EaseCallAction) = MessageBackend.waitFor { heard.any { it.callStatus == action.ordinal } }

    /** The row of the call that Ann's app sent Bob, once his device heard it. */
    private fun row(): CommonMessageResponseEntity {
        fun call() = heard.lastOrNull { it.typeId == MessageTypeIdEnum.MESSAGE_TYPE_TRTC.value }
        MessageBackend.waitFor { call() != null }
        return call()!!
    }

    /** Ann's call image tapped: the invite that Bob's device gets. */
    private fun call(bob: Account): AgoraCallVideoSignalStatus {
        StandIn.tap(chat.findViewById(R.id.img_trtc))
        hear(CALL_INVITE)
        return heard.single { it.callStatus == CALL_INVITE.ordinal }.xInfoAgoraSignalAction().also { assertEquals(ann.id to bob.id, it.fromUid to it.toUid) }
    }

    /** Bob's device sends Ann's app [frame], as his app does. */
    private fun bob(frame: Any) = sockets.first().sendMessage(JsonUtil.toJson(frame))

    /** Bob's kit's [action] about [call]. */
    private fun bobKit(action: EaseCallAction, call: AgoraCallVideoSignalStatus) =
        bob(SendAgoraSignalMessageEntity(MessageTypeEnum.SAY.value, action.ordinal, ann.id, JsonUtil.toJson(call)))

    /** The chat's rows, newest first, show [texts]. */
    private fun assertRows(vararg texts: String) {
        val list = chat.findViewById<RecyclerView>(R.id.rv_list)
        val rows = list.adapter as BaseQuickAdapter<*, *>
        fun shown() = rows.data.indices.map { list.findViewHolderForAdapterPosition(rows.headerLayoutCount + it)?.itemView?.findViewById<TextView>(R.id.tv_conversation)?.text?.toString() }
        StandIn.until { shown() == texts.toList() }
        assertEquals(texts.toList(), shown())
    }

    /** The call goes on for 65 s (the clock moves). */
    private fun talk() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65))

    @Test
    fun bobRefusesAndAnnsAppTellsTheRefusal() {
        val invite = call(open("refuse"))
        bobKit(CALL_REFUSE, invite)
        assertEquals(MessageVideoStatusEnum.REJECT.value, row().xInfoLocalStatus().status)
        assertEquals("The other party declined the call", StandIn.toast())
    }

    @Test
    fun annCancelsWhileItRings() {
        call(open("cancel"))
        kit.hangupCall()
        hear(CALL_CANCEL)
        assertEquals(MessageVideoStatusEnum.SPONSOR_CANCEL.value, row().xInfoLocalStatus().status)
        assertRows("canceled call", "Call me?")
    }

    @Test
    fun bobAnswersAndAnnHangsUpAfter65Seconds() {
        bobKit(CALL_ANSWER, call(open("hangup")))
        hear(CALL_CONFIRM_CALLEE)
        talk()
        kit.hangupCall()
        hear(CALL_HANGUP)
        assertEquals("65", row().duration)
        assertEquals("Call duration 01:05", StandIn.toast())
        assertRows("Outgoing video call 01:05", "Call me?")
    }

    /** Bob calls: his invite rings in Ann's app, she answers, he hangs up; his app's row of the call shows its length, the signals none. */
    @Test
    fun annAnswersBobsCallAndTheChatShowsItsLength() {
        val bob = open("answer")
        val invite = AgoraCallVideoSignalStatus("bob", "", bob.id, ann.id, "7")
        bobKit(CALL_INVITE, invite)
        hear(CALL_ALERT)
        kit.answerCall()
        hear(CALL_ANSWER)
        talk()
        bobKit(CALL_HANGUP, invite)
        MessageBackend.waitFor { StandIn.toast()?.startsWith("Call duration") == true }
        assertEquals("Call duration 01:05", StandIn.toast())
        bob(SendMessageEntity(type = MessageTypeEnum.SAY.value, to = ann.id, typeId = MessageTypeIdEnum.MESSAGE_TYPE_TRTC.value, localId = "7", duration = 65,
            x_info = JsonUtil.toJson(VideoStatus(MessageVideoStatusEnum.TERMINATE.value))))
        assertRows("Incoming video call 01:05", "Call me?")
    }
}
