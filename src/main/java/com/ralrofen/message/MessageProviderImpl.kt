package com.ralrofen.message

import android.content.Context
import com.ralrofen.common.data.entity.SendMessageEntity
import com.ralrofen.common.data.entity.VideoStatus
import com.ralrofen.common.net.Host
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.router.provider.IMessageProvider
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.db.MessageRepository
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import kotlinx.coroutines.runBlocking
import ok.WsManager

/**
 * What the message part offers the others (through MessageProvider): the chat socket, sending one
 * message, and the chat data kept ready.
 */
class MessageProviderImpl : IMessageProvider {

    override fun init(context: Context?) {}

    /** Connects the chat socket with [token], or reconnects it when the token changed. */
    override fun initSocketOrReconnect(token: String?) {
        if (token.isNullOrEmpty()) return
        val url = Host.IM_CONNECT_URL_PREFIX + token
        val ws = WsManager.init(url)
        when {
            ws.isWsConnected -> return
            ws.isWsDisconnected -> ws.startConnect()
            else -> ws.disConnectAndReConnect(url)
        }
    }

    override fun disconnect() {
        WsManager.getDefault()?.stopConnect()
    }

    /**
     * At sign-out: the socket stops, and the conversations and messages kept on the device go with the member.
     * Sign-out waits for the removal, so a late one can't take the next member's rows.
     */
    override fun destroy() {
        WsManager.getDefault()?.stopConnect()
        runBlocking { MessageRepository.getInstance().deleteMessageAllDb() }
        GetAnonymousChatNameManger.getInstance().anonymousName = ""
    }

    override fun sendMessage(content: String, userId: String, roomId: String, type: Int): Boolean {
        val entity = SendMessageEntity(
            type = MessageTypeEnum.SAY.value, to = userId, message = content, typeId = type,
            roomId = roomId, localId = System.currentTimeMillis().toString()
        )
        return WsManager.getDefault()?.sendMessage(JsonUtil.toJson(entity)) ?: false
    }

    override fun receiverMessageError(code: Int) {
        ErrorCode.handleCode(code, "")
    }

    /** Tells the other user, as a video-call message, how the call went. */
    override fun sendTRTCToWebSocket(videoStatus: VideoStatus, toId: String?, roomId: String?, localId: String?, duration: Int) {
        val entity = SendMessageEntity(
            type = MessageTypeEnum.SAY.value, to = toId ?: "", typeId = MessageTypeIdEnum.MESSAGE_TYPE_TRTC.value,
            roomId = roomId ?: "", localId = localId ?: "", duration = duration, x_info = JsonUtil.toJson(videoStatus)
        )
        WsManager.getDefault()?.sendMessage(JsonUtil.toJson(entity))
    }

    override fun saveVideoChatNet(fromId: String?, toId: String?) {}

    override fun preLoadChatTheme(context: Context) {
        ChatBackgroundListManager.instance.requestChatBackground(context)
    }

    override fun getAnonymousName() {
        GetAnonymousChatNameManger.getInstance().getAnonymousInfo { _, _ -> }
    }

    override fun getTenorCategories() {
        TenorGifManager.instance.getTenorCategories()
    }
}
