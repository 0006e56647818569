package com.ralrofen.common.data

/**
 * Why a video call ended, as the call kit reports it.
 */
enum class AgoraVideoSignalActionEnum {
    CALL_ACTION_HANGUP,
    CALL_ACTION_REJECT,
    CALL_ACTION_LINE_BUSY,
    CALL_ACTION_SPONSOR_TIMEOUT,
    CALL_ACTION_SPONSOR_CANCEL
}
