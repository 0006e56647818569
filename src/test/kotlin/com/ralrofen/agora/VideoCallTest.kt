package com.ralrofen.agora

import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.AgoraCallVideoSignalStatus
import com.ralrofen.common.data.entity.SendAgoraSignalMessageEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.provider.AgoraVideoProvider
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.activity.ChatActivity
import com.ralrofen.message.fragment.ChatFragment
import com.ralrofen.message.entity.ChatUsersListEntity
import ok.WsManager
import ok.listener.WsStatusListener
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/**
 * Job 140: a call started from a chat invites the match, and the invitation reaches their socket
 * through the app's own socket.
 */
@RunWith(RobolectricTestRunner::class)
class VideoCallTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() { StandIn.start() }
    }

    private fun token(id: String) = AccessToken().apply { accessToken = StandIn.server.grant(StandIn.server.accounts[id]!!)["access_token"] as String }

    @Test
    fun callFromTheChatInvitesTheMatchOverTheSocket() {
        val alice = StandIn.account("alice.call@example.org")
        val bob = StandIn.account("bob.call@example.org")
        val start = StandIn.launch()

        val signals = mutableListOf<SendAgoraSignalMessageEntity>()
        UserManager.instance.accessToken = token(bob.id)
        val bobSocket = WsManager.Builder().needReconnect(false).build().apply { startConnect() }
        bobSocket.setWsStatusListener(object : WsStatusListener() {
            override fun <T> onMessage(text: String?, data: T) {
                if (text!!.contains("call_status")) signals.add(JsonUtil.fromJson(text, SendAgoraSignalMessageEntity::class.java))
            }
        })
        StandIn.until { bobSocket.isWsConnected }

        // Alice is signed in with a gold membership; the main screen starts the socket and the call kit.
        UserManager.instance.accessToken = token(alice.id)
        UserManager.instance.user = UserEntity(userId = alice.id, username = "alice", member = 1)
        val aliceSocket = WsManager.init("").apply { startConnect() }
        StandIn.until { aliceSocket.isWsConnected }
        AgoraVideoProvider.instance.service!!.initTRTC()

        val match = ChatUsersListEntity().apply { userId = bob.id; roomId = StandIn.server.roomId(alice.id, bob.id); status = 1; verifyIngMultiMillionaire = "0" }
        go("/message/messageChat", start) { withString("chat_user_item_data_key", JsonUtil.toJson(match)) }
        val chat = StandIn.next(ChatActivity::class.java)
        // The call row of the chat starts the call this way when the app offers video chat (need_video_chat).
        chat.supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single().startTRTCCall()
        StandIn.until { signals.isNotEmpty() }

        val invite = JsonUtil.fromJson(signals.single().x_info, AgoraCallVideoSignalStatus::class.java)
        assertEquals(alice.id, invite.fromUid)
        assertEquals(bob.id, invite.toUid)
        bobSocket.stopConnect()
        aliceSocket.stopConnect()
    }
}
