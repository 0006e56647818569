// Stand-in for the chat-callkit call engine (EaseCallKit over the Agora RTC engine), a device and
// media service: it needs a device's camera, microphone and the RTC service, none of which is here,
// so no audio or video flows. It keeps the listener the app registers and runs a call's signalling
// as the kit does: its signals go out through the app's listener (the app sends them over its chat
// socket), the app hands it those that come in (onAgoraSignal), and the buttons of its call page
// are answerCall, refuseCall and hangupCall. As in the kit, the callee's kit alerts the caller's
// when it rings, and the caller's confirms the callee's answer. It sits beside the fork's listener
// (which takes the app's types) rather than in stubs/, so that it joins the build with this part.
package io.agora.chat.callkit

import android.os.SystemClock
import com.ralrofen.agora.av.CallModel
import com.ralrofen.common.data.AgoraVideoSignalActionEnum
import com.ralrofen.common.data.entity.AgoraCallVideoSignalStatus
import io.agora.chat.callkit.general.EaseCallAction
import io.agora.chat.callkit.general.EaseCallType
import io.agora.chat.callkit.listener.EaseCallKitListener
import org.json.JSONObject

class EaseCallKit private constructor() {

    companion object {
        private val instance = EaseCallKit()

        @JvmStatic
        fun getInstance() = instance
    }

    private var listener: EaseCallKitListener? = null

    /** The call under way as its invite (from the caller to the callee), null when there is none. */
    private var call: AgoraCallVideoSignalStatus? = null
    private var incoming = false
    /** When the call was answered, on the clock the call page's chronometer counts; 0 while it rings. */
    private var answeredAt = 0L

    fun setCallKitListener(listener: EaseCallKitListener?) {
        this.listener = listener
    }

    fun getCallKitListener() = listener

    /** A call starts with the invite signal, which the fork sends through the app's listener. */
    fun startSingleCall(invite: AgoraCallVideoSignalStatus) {
        call = invite; incoming = false; answeredAt = 0
        listener?.sendAgoraSignal(EaseCallAction.CALL_INVITE.ordinal, invite)
    }

    /** The call page's answer button, on a call that came in. */
    fun answerCall() {
        if (!incoming || call == null || answeredAt > 0) return
        answeredAt = SystemClock.elapsedRealtime()
        send(EaseCallAction.CALL_ANSWER)
    }

    /** The call page's refuse button, on a call that came in: the caller's kit ends it as refused. */
    fun refuseCall() {
        if (!incoming || answeredAt > 0) return
        send(EaseCallAction.CALL_REFUSE)
        call = null
    }

    /** The call page's hang-up button: the caller's cancel while the call rings, either side's hang-up once answered. */
    fun hangupCall() {
        if (answeredAt > 0) {
            send(EaseCallAction.CALL_HANGUP)
            end(AgoraVideoSignalActionEnum.CALL_ACTION_HANGUP)
        } else if (!incoming) {
            send(EaseCallAction.CALL_CANCEL)
            end(AgoraVideoSignalActionEnum.CALL_ACTION_SPONSOR_CANCEL)
        }
    }

    /** A signal of the other member's kit ([action] an [EaseCallAction] ordinal), as the app reads it off its chat socket. */
    fun onAgoraSignal(action: Int, status: AgoraCallVideoSignalStatus) {
        when (EaseCallAction.values().getOrNull(action)) {
            EaseCallAction.CALL_INVITE -> {
                call = status; incoming = true; answeredAt = 0
                listener?.onReceivedCall(EaseCallType.SINGLE_VIDEO_CALL, status.fromUid, JSONObject(mapOf(
                    CallModel.SIGNALING_EXTRA_KEY_LOCAL_ID to status.localId, CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_ID to status.fromUid,
                    CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_NAME to status.fromName, CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_AVATAR to status.fromAvatar,
                    CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_TO_ID to status.toUid, CallModel.SIGNALING_EXTRA_KEY_ROOM_ID to status.roomId)))
                send(EaseCallAction.CALL_ALERT)
            }
            // The callee's answer: the caller's kit confirms it and the call is on.
            EaseCallAction.CALL_ANSWER -> if (call != null && !incoming) {
                answeredAt = SystemClock.elapsedRealtime()
                send(EaseCallAction.CALL_CONFIRM_CALLEE)
            }
            EaseCallAction.CALL_REFUSE -> end(AgoraVideoSignalActionEnum.CALL_ACTION_REJECT)
            EaseCallAction.CALL_CANCEL -> end(AgoraVideoSignalActionEnum.CALL_ACTION_SPONSOR_CANCEL)
            EaseCallAction.CALL_HANGUP -> end(AgoraVideoSignalActionEnum.CALL_ACTION_HANGUP)
            // The callee's page rings; the callee's answer is confirmed: nothing for the listener.
            EaseCallAction.CALL_ALERT, EaseCallAction.CALL_CONFIRM_CALLEE, null -> Unit
        }
    }

    /** [action] to the other member: the callee's signals go back to the caller. */
    private fun send(action: EaseCallAction) {
        val c = call ?: return
        listener?.sendAgoraSignal(action.ordinal, if (incoming) c.copy(fromUid = c.toUid, toUid = c.fromUid) else c)
    }

    /** The call ends for [reason], after the time it was answered (0 if it never was). */
    private fun end(reason: AgoraVideoSignalActionEnum) {
        val c = call ?: return
        val time = if (answeredAt > 0) SystemClock.elapsedRealtime() - answeredAt else 0
        call = null; answeredAt = 0
        listener?.onEndCallWithReasonAgoraSignal(EaseCallType.SINGLE_VIDEO_CALL, c.fromUid, reason, time)
    }
}
