package com.ralrofen.message

import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.SendMessageEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.db.MessageRepository
import com.ralrofen.message.db.MessageUtil
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.net.ChatApiService
import kotlinx.coroutines.runBlocking
import ok.WsManager
import ok.listener.WsStatusListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A chat message one user sends over WsManager reaches the other user's socket, and
 * the other user's conversation list (chat users -> message_users) shows it as the last message.
 */
@RunWith(RobolectricTestRunner::class)
class ChatSocketTest {
    private fun account(name: String) = MessageBackend.account(name)

    /** A socket opened as [token]'s user, as the app opens it (the app's own socket may still be open for an earlier test's member). */
    private fun connect(token: AccessToken, ws: WsManager): WsManager {
        UserManager.instance.accessToken = token
        ws.stopConnect()
        ws.startConnect()
        waitFor { ws.isWsConnected }
        return ws
    }

    private fun waitFor(check: () -> Boolean) = MessageBackend.waitFor(check)

    @Test
    fun messageSentOverTheSocketReachesTheOtherUserAndTheirConversationList() {
        val (bob, bobToken) = account("bob")
        val (alice, aliceToken) = account("alice")
        val received = mutableListOf<CommonMessageResponseEntity>()
        val bobSocket = connect(bobToken, WsManager.Builder().needReconnect(false).build())
        bobSocket.setWsStatusListener(object : WsStatusListener() {
            override fun <T> onMessage(text: String?, data: T) {
                (data as? CommonMessageResponseEntity)?.takeIf { it.type == MessageTypeEnum.SAY.value }?.let { received.add(it) }
            }
        })
        val aliceSocket = connect(aliceToken, WsManager.init(""))

        val bean = SendMessageEntity(type = MessageTypeEnum.SAY.value, to = bob.id, message = "Hello Bob",
            typeId = MessageTypeIdEnum.TEXT.value, localId = "1")
        aliceSocket.sendMessage(JsonUtil.toJson(bean))
        waitFor { received.isNotEmpty() }

        assertEquals("Hello Bob", received.single().message)
        assertEquals(alice.id, received.single().fromUid)

        // Bob's Messages tab: the server's chat users go into message_users, which the list shows.
        UserManager.instance.accessToken = bobToken
        val users = ChatApiService.chat_api.chatUsers(pageNum = 1).blockingFirst().data!!
        runBlocking {
            MessageRepository.getInstance().pullToRefresh(MessageUtil.chatUserToMessageUser(users))
            val row = MessageRepository.getInstance().getAllChatUsers().single()
            assertEquals(alice.id, row.userId)
            assertEquals("Hello Bob", row.lastMessage)
        }
        bobSocket.stopConnect()
        aliceSocket.stopConnect()
    }
}
