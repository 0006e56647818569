package io.agora.chat.callkit.listener;

/**
 * Answers which app user an RTC uid belongs to.
 */
public interface EaseCallGetUserAccountCallback {
    void onUserAccount(int uid, String userId);
}
