package io.agora.chat.callkit.listener;

import com.ralrofen.common.data.AgoraVideoSignalActionEnum;
import com.ralrofen.common.data.entity.AgoraCallVideoSignalStatus;

import io.agora.chat.callkit.general.EaseCallError;
import io.agora.chat.callkit.general.EaseCallType;

import org.json.JSONObject;

/**
 * What the call kit reports to the app; this fork ends calls with the app's signal actions and
 * sends its signals through the app.
 */
public interface EaseCallKitListener {
    void onEndCallWithReasonAgoraSignal(EaseCallType callType, String fromId, AgoraVideoSignalActionEnum reason, long time);

    void onReceivedCall(EaseCallType callType, String fromUserId, JSONObject ext);

    void onGenerateRTCToken(String userId, String channelName, EaseCallKitTokenCallback callback);

    void onCallError(EaseCallError errorType, int errorCode, String description);

    void onRemoteUserJoinChannel(String channelName, String userId, int uid, EaseCallGetUserAccountCallback appUserAccountCallback);

    void onUserInfoUpdate(String userName);

    void sendAgoraSignal(int action, AgoraCallVideoSignalStatus callVideoSignalStatus);
}
