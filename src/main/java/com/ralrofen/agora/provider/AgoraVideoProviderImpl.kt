package com.ralrofen.agora.provider

import android.content.Context
import com.ralrofen.agora.av.CallModel
import com.ralrofen.agora.av.MasonAgoraCallKitListener
import com.ralrofen.common.data.entity.AgoraCallVideoSignalStatus
import com.ralrofen.common.data.entity.SendAgoraSignalMessageEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.Host
import com.ralrofen.common.router.provider.IVideoProvider
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.msgenum.MessageTypeEnum
import io.agora.chat.callkit.EaseCallKit
import ok.WsManager
import ok.listener.WsStatusListener

/**
 * The video call module behind /agora/videoProvider: registers the app's call kit listener, sends
 * the call kit's signals to the other side over the chat socket and hands it those that come back.
 */
class AgoraVideoProviderImpl : IVideoProvider {

    private lateinit var context: Context

    override fun init(context: Context) {
        this.context = context.applicationContext
    }

    /** The other side's call signals: the socket's frames that carry a call_status. */
    private val signals = object : WsStatusListener() {
        override fun <T> onMessage(text: String?, data: T) {
            val m = data as? CommonMessageResponseEntity ?: return
            if (m.callStatus != -1) EaseCallKit.getInstance().onAgoraSignal(m.callStatus, m.xInfoAgoraSignalAction())
        }
    }

    /**
     * The listener starts with no invite info; each received invite fills it in. The main screen
     * starts the kit before it connects the chat socket, so the socket is made here if need be.
     */
    override fun initTRTC() {
        EaseCallKit.getInstance().setCallKitListener(MasonAgoraCallKitListener(context, mutableMapOf()))
        WsManager.init(Host.IM_CONNECT_URL_PREFIX).setWsStatusListener(signals)
    }

    /**
     * Invites [toUid] to a video call from the signed-in user, in the pair's chat room.
     */
    override fun startCall(toUid: String, roomId: String) {
        val me = UserManager.instance.user ?: return
        val now = System.currentTimeMillis()
        // The caller's listener holds the call it places, as the callee's holds the invite it gets.
        (EaseCallKit.getInstance().getCallKitListener() as? MasonAgoraCallKitListener)?.changeLastCallIMInfo(mutableMapOf<String, Any>(
            CallModel.SIGNALING_EXTRA_KEY_LOCAL_ID to now.toString(), CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_ID to me.userId,
            CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_TO_ID to toUid, CallModel.SIGNALING_EXTRA_KEY_ROOM_ID to roomId))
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
