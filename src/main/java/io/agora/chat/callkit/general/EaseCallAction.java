package io.agora.chat.callkit.general;

/**
 * The signalling step a call event carries.
 */
public enum EaseCallAction {
    CALL_INVITE,
    CALL_ALERT,
    CALL_CANCEL,
    CALL_ANSWER,
    CALL_CONFIRM_CALLEE,
    CALL_REFUSE,
    CALL_HANGUP
}
