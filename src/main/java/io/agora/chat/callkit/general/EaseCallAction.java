package io.agora.chat.callkit.general;

/**
 * The signalling step a call event carries.
 */
public enum EaseCallAction {
    CALL_INVITE
}
