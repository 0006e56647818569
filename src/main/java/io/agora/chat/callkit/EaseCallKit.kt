// Stand-in for the chat-callkit call engine (EaseCallKit over the Agora RTC engine), which is not
// served and needs a device's camera, microphone and the RTC service. It keeps the listener the
// app registers; no call is placed or received. It sits beside the fork's listener (which takes
// the app's types) rather than in stubs/, so that it joins the build with this part.
package io.agora.chat.callkit

import com.ralrofen.common.data.entity.AgoraCallVideoSignalStatus
import io.agora.chat.callkit.general.EaseCallAction
import io.agora.chat.callkit.listener.EaseCallKitListener

class EaseCallKit private constructor() {

    companion object {
        private val instance = EaseCallKit()

        @JvmStatic
        fun getInstance() = instance
    }

    private var listener: EaseCallKitListener? = null

    fun setCallKitListener(listener: EaseCallKitListener?) {
        this.listener = listener
    }

    fun getCallKitListener() = listener

    /** A call starts with the invite signal, which the fork sends through the app's listener. */
    fun startSingleCall(invite: AgoraCallVideoSignalStatus) {
        listener?.sendAgoraSignal(EaseCallAction.CALL_INVITE.ordinal, invite)
    }
}
