package io.agora.chat.callkit.general;

/**
 * Where a call error came from; PROCESS_ERROR is a fault of the call flow itself.
 */
public enum EaseCallError {
    PROCESS_ERROR
}
