package com.ralrofen.agora.provider

import android.content.Context
import com.ralrofen.agora.av.MasonAgoraCallKitListener
import com.ralrofen.common.data.entity.AgoraCallVideoSignalStatus
import com.ralrofen.common.data.entity.SendAgoraSignalMessageEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.provider.IVideoProvider
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.msgenum.MessageTypeEnum
import io.agora.chat.callkit.EaseCallKit
import ok.WsManager

/**
 * The video call module behind /agora/videoProvider: registers the app's call kit listener and
 * sends the call kit's signals to the other side over the chat socket.
 */
class AgoraVideoProviderImpl : IVideoProvider {

    private lateinit var context: Context

    override fun init(context: Context) {
        this.context = context.applicationContext
    }

    /**
     * The listener starts with no invite info; each received invite fills it in.
     */
    override fun initTRTC() {
        EaseCallKit.getInstance().setCallKitListener(MasonAgoraCallKitListener(context, mutableMapOf()))
    }

    /**
     * Invites [toUid] to a video call from the signed-in user, in the pair's chat room.
     */
    override fun startCall(toUid: String, roomId: String) {
        val me = UserManager.instance.user ?: return
        val now = System.currentTimeMillis()
        EaseCallKit.getInstance().startSingleCall(AgoraCallVideoSignalStatus(me.username, me.avatar, me.userId, toUid, now.toString(), roomId, time = now))
    }

    override fun destroy(needVideoChat: Boolean) {
        if (needVideoChat) {
            EaseCallKit.getInstance().setCallKitListener(null)
        }
    }

    /**
     * The action goes as the frame's call_status and the status as its x_info, to status.toUid.
     */
    override fun sendAgoraSignal(action: Int, status: AgoraCallVideoSignalStatus) {
        val frame = SendAgoraSignalMessageEntity(MessageTypeEnum.SAY.value, action, status.toUid, JsonUtil.toJson(status))
        WsManager.getDefault()?.sendMessage(JsonUtil.toJson(frame))
    }
}
