package io.agora.chat.callkit.listener;

/**
 * Answers a request for the RTC token of a channel.
 */
public interface EaseCallKitTokenCallback {
    void onSetToken(String token, int uId);

    void onGetTokenError(int error, String errorMsg);
}
