/*
 * Bridges the Agora call kit's callbacks to the app. It turns call-end reasons into toasts and
 * web-socket status messages, supplies RTC tokens and user-id lookups, and forwards signals to the
 * video provider. Invite extras that arrive in onReceivedCall are merged into the shared
 * mLastCallIMInfo map. Each later end-of-call event rebuilds a CallModel from that map to learn
 * the caller, callee, room and local ids, so the invite (or changeLastCallIMInfo) must come first
 * for any status to be sent. End-of-call toasts go through a main-looper Handler, so they show on
 * the UI thread whatever thread the kit calls from.
 */
package com.ralrofen.agora.av;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralrofen.agora.R;
import com.ralrofen.common.data.AgoraVideoSignalActionEnum;
import com.ralrofen.common.data.MessageVideoStatusEnum;
import com.ralrofen.common.data.entity.AgoraCallVideoSignalStatus;
import com.ralrofen.common.data.entity.UserEntity;
import com.ralrofen.common.data.entity.VideoStatus;
import com.ralrofen.common.manager.UserManager;
import com.ralrofen.common.router.provider.AgoraVideoProvider;
import com.ralrofen.common.router.provider.IMessageProvider;
import com.ralrofen.common.router.provider.IVideoProvider;
import com.ralrofen.common.router.provider.MessageProvider;
import com.ralrofen.common.util.ToastUtils;
import com.ralrofen.libs.BaseApplication;

import io.agora.chat.callkit.general.EaseCallError;
import io.agora.chat.callkit.general.EaseCallType;
import io.agora.chat.callkit.listener.EaseCallGetUserAccountCallback;
import io.agora.chat.callkit.listener.EaseCallKitListener;
import io.agora.chat.callkit.listener.EaseCallKitTokenCallback;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONObject;

public class MasonAgoraCallKitListener implements EaseCallKitListener {

    private final String TAG = "MASON_AGORA";
    private final Context mContext;
    /**
     * Posts end-of-call toast text to the main thread; onEndCallWithReasonAgoraSignal sends it
     * exactly one message per call end.
     */
    private final Handler handler;

    /**
     * The given map is kept by reference, not copied, so invite data merged in by
     * processInviteData is also visible to whoever passed the map in.
     */
    public MasonAgoraCallKitListener(Context appContext, Map<String, Object> lastCallIMInfo) {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.obj instanceof String) {
                    // Only the hang-up case builds text that starts with the call-duration string,
                    // so this prefix separates a normal end (success toast) from refusal, busy or
                    // timeout text (fail toast). A message whose obj is not a String, including
                    // null, shows nothing.
                    if (((String) msg.obj).startsWith(mContext.getString(R.string.ease_call_duration))) {
                        ToastUtils.INSTANCE.textToast((String) msg.obj, BaseApplication.getGContext(), ToastUtils.INSTANCE.getTOAST_LEVEL_SUCCESS(), 1, 0);
                    } else {
                        ToastUtils.INSTANCE.textToast((String) msg.obj, BaseApplication.getGContext(), ToastUtils.INSTANCE.getTOAST_LEVEL_FAIL(), 1, 0);
                    }
                }
            }
        };
        mContext = appContext;
        mLastCallIMInfo = lastCallIMInfo;
    }

    /**
     * Shared call state: written by processInviteData and read by processCallModelData on every
     * end event; string values sit next to numeric values that Gson stores as Double.
     */
    private Map<String, Object> mLastCallIMInfo;

    /**
     * Swaps in a new map; later invites write into it and later end events read from it, while the
     * old map is no longer touched.
     */
    public void changeLastCallIMInfo(Map<String, Object> lastCallIMInfo) {
        mLastCallIMInfo = lastCallIMInfo;
    }

    @Override
    public void onEndCallWithReasonAgoraSignal(EaseCallType callType, String fromId, AgoraVideoSignalActionEnum reason, long time) {
        // The duration is in milliseconds and is formatted in UTC, so no zone offset is added. For
        // example, 125000 shows as "02:05". Calls of an hour or more also show hours, so 3725000
        // shows as "01:02:05".
        SimpleDateFormat formatter = new SimpleDateFormat(time >= 3600000L ? "HH:mm:ss" : "mm:ss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Built for every reason but used as toast text only on hang-up.
        String endStr = mContext.getString(R.string.ease_call_duration) + " " + formatter.format(time);
        // Obtained before the switch, so reasons that set no obj (sponsor cancel, or any reason
        // not listed) still send a message, and the handler ignores it because obj is null.
        Message message = handler.obtainMessage();
        IMessageProvider provider = MessageProvider.Companion.getInstance().service;
        UserEntity userEntity = UserManager.Companion.getInstance().getUser();

        // Rebuilt from mLastCallIMInfo each time; if the map is null every id in the model stays
        // empty and nothing is sent below.
        CallModel model = processCallModelData();
        LogUtils.dTag("onEndCallWithReasonAgoraSignal", "callType:" + (callType != null ? callType.name() : " callType is null ") + " reason:" + reason.name() + " time:" + time + "\n" + "callModel:" + model.fromId + " --" + model.fromName + " --" + model.toId);
        switch (reason) {
            case CALL_ACTION_HANGUP:
                message.obj = endStr;
                // Unlike senWebSocket, this path does not require model.toId to be non-empty
                // before sending.
                if (!TextUtils.isEmpty(model.fromId) && provider != null && userEntity != null) {
                    // A positive time means the call was connected, so the end is reported as a
                    // termination with a duration rather than as a cancel.
                    if (time > 0) {
                        // 通话接通时主动挂断
                        if (model.fromId.equals(userEntity.getUserId())) {
                            VideoStatus videoStatus = new VideoStatus(MessageVideoStatusEnum.TERMINATE.getValue());
                            // Only the caller reports. The duration is passed in whole seconds, so
                            // 125000 ms becomes 125 and 125999 ms also becomes 125 because the
                            // division truncates.
                            provider.sendTRTCToWebSocket(videoStatus, model.toId, model.roomId, model.localId, (int) (time / 1000));
                        }
                    } else {
                        // 被叫方未接起，主叫方主动取消
                        if (model.fromId.equals(userEntity.getUserId())) {
                            // Goes through senWebSocket, which additionally requires a non-empty
                            // toId.
                            senWebSocket(new VideoStatus(MessageVideoStatusEnum.SPONSOR_CANCEL.getValue()));
                        }
                    }
                }
                break;
            case CALL_ACTION_REJECT:
                message.obj = mContext.getString(R.string.demo_call_end_reason_refuse);
                // senWebSocket sends only when the local user is the caller, so a reject made by
                // the callee itself is shown as a toast but not reported from here.
                senWebSocket(new VideoStatus(MessageVideoStatusEnum.REJECT.getValue()));
                break;
            case CALL_ACTION_LINE_BUSY:
                message.obj = mContext.getString(R.string.demo_call_end_reason_busy);
                senWebSocket(new VideoStatus(MessageVideoStatusEnum.LINE_BUSY.getValue()));
                break;
            case CALL_ACTION_SPONSOR_TIMEOUT:
                message.obj = mContext.getString(R.string.demo_call_end_reason_busy_remote_no_response);
                // The caller's ring timed out; the toast uses the no-response text.
                senWebSocket(new VideoStatus(MessageVideoStatusEnum.TIMEOUT.getValue()));
                break;
            case CALL_ACTION_SPONSOR_CANCEL:
                // No toast text is set here, so a sponsor cancel ends silently on screen.
                senWebSocket(new VideoStatus(MessageVideoStatusEnum.SPONSOR_CANCEL.getValue()));
                break;
        }
        LogUtils.dTag(TAG, "onEndCallWithReason sendMessage:" + message.obj);
        // Sent even when obj is null; the handler decides whether to show a toast.
        handler.sendMessage(message);
    }

    @Override
    public void onReceivedCall(EaseCallType callType, String fromUserId, JSONObject ext) {
        // With no ext, nothing is merged and the map keeps whatever an earlier call left in it.
        if (ext != null) {
            LogUtils.dTag(TAG, "onRecivedCall: " + callType.name() + " fromUserId:" + fromUserId + "\next:" + ext.toString());
            // The JSONObject is serialized back to a string so Gson can read it into a Map.
            processInviteData(ext.toString());
        }
    }

    @Override
    public void onGenerateRTCToken(String userId, String channelName, EaseCallKitTokenCallback callback) {
        LogUtils.dTag(TAG, "onGenerateRTCToken userAccount:" + userId + " ----channelName:" + channelName);
        try {
            // The kit passes the Agora uid as a string, for example "1024" becomes 1024; any
            // non-numeric value throws and goes to the fallback.
            int agoraUid = Integer.parseInt(userId);
            AgoraHelper.Companion.getInstance().getAgoraTokenForRtc(agoraUid, channelName, callback);
        } catch (Exception e) {
            LogUtils.dTag(TAG, "onGenerateRTCToken Exception:" + e.getMessage());
            UserEntity user = UserManager.Companion.getInstance().getUser();
            if (user != null) {
                // With no user or no channel name, no token is requested from here and the
                // callback is not invoked.
                if (channelName != null) {
                    int agoraUid = Integer.parseInt(user.getUserId());
                    AgoraHelper.Companion.getInstance().getAgoraTokenForRtc(agoraUid, channelName, callback);
                }
            }
        }
    }

    @Override
    public void onCallError(EaseCallError errorType, int errorCode, String description) {
        LogUtils.dTag(TAG, "onCallError:" + errorType.name() + "---errorCode:" + errorCode + " description:" + description);
        // Only PROCESS_ERROR reaches the user; other error types are only logged. This toast runs
        // on the calling thread, not through the handler.
        if (errorType == EaseCallError.PROCESS_ERROR) {
            ToastUtils.INSTANCE.textToast(description, BaseApplication.getGContext(), ToastUtils.INSTANCE.getTOAST_LEVEL_FAIL(), 1, 0);
        }
    }

    @Override
    public void onRemoteUserJoinChannel(String channelName, String userId, int uid, EaseCallGetUserAccountCallback appUserAccountCallback) {
        LogUtils.dTag(TAG, "onRemoteUserJoinChannel:" + channelName + "----" + userId + "----" + uid);
        // Convert the int Agora uid to the app's String user id.
        AgoraHelper.Companion.getInstance().getUserIdByAgoraUid(uid, appUserAccountCallback);
    }

    @Override
    public void onUserInfoUpdate(String userName) {
        LogUtils.dTag(TAG, "onUserInfoUpdate:" + userName);
    }

    @Override
    public void sendAgoraSignal(int action, AgoraCallVideoSignalStatus callVideoSignalStatus) {
        LogUtils.dTag(TAG, "sendAgoraSignal type:" + action);
        // A null status or a missing provider drops the signal with only the log line above.
        if (callVideoSignalStatus == null) return;
        IVideoProvider provider = AgoraVideoProvider.Companion.getInstance().service;
        if (provider != null) {
            provider.sendAgoraSignal(action, callVideoSignalStatus);
        }
    }

    /**
     * Returns a fresh CallModel on each call; only keys present in the map are copied, so fields
     * for missing keys keep CallModel's defaults. String fields must hold Strings and numeric
     * fields Doubles (for example 2.0 becomes 2 via intValue), otherwise the cast throws
     * ClassCastException, which is not the JsonSyntaxException caught here.
     */
    private CallModel processCallModelData() {
        /* 为空 没有参加过视频 就不再解析 */
        CallModel model = new CallModel();
        try {
            Map extraMap = mLastCallIMInfo;
            if (extraMap == null) {
                LogUtils.eTag(TAG, "processInviteData extraMap is null, ignore");
                return model;
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_LOCAL_ID)) {
                model.localId = (String) extraMap.get(CallModel.SIGNALING_EXTRA_KEY_LOCAL_ID);
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_ID)) {
                model.fromId = (String) extraMap.get(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_ID);
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_NAME)) {
                model.fromName = (String) extraMap.get(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_NAME);
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_AVATAR)) {
                model.fromAvatar = (String) extraMap.get(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_AVATAR);
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_TO_ID)) {
                model.toId = (String) extraMap.get(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_TO_ID);
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_VERSION)) {
                // A key that is present but mapped to null makes requireNonNull throw
                // NullPointerException.
                model.version = ((Double) Objects.requireNonNull(extraMap.get(CallModel.SIGNALING_EXTRA_KEY_VERSION))).intValue();
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_CALL_TYPE)) {
                model.callType = ((Double) Objects.requireNonNull(extraMap.get(CallModel.SIGNALING_EXTRA_KEY_CALL_TYPE))).intValue();
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_CALL_END)) {
                model.duration = ((Double) Objects.requireNonNull(extraMap.get(CallModel.SIGNALING_EXTRA_KEY_CALL_END))).intValue();
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_ROOM_ID)) {
                // String.valueOf accepts any value type for the room id; a null value becomes the
                // text "null".
                model.roomId = String.valueOf(extraMap.get(CallModel.SIGNALING_EXTRA_KEY_ROOM_ID));
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_IS_RANDOM)) {
                model.webSocketIsRandom = String.valueOf(extraMap.get(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_IS_RANDOM));
            }
            return model;
        } catch (JsonSyntaxException e) {
            LogUtils.eTag(TAG, "processInviteData JsonSyntaxException:" + e);
        }
        return model;
    }

    /**
     * Sends the status only when both ids are known, a provider and user exist, and the local user
     * is the caller. The duration slot always gets a fixed 120 here, unlike the hang-up path,
     * which passes the elapsed seconds.
     */
    private void senWebSocket(VideoStatus videoStatus) {
        CallModel model = processCallModelData();
        UserEntity userEntity = UserManager.Companion.getInstance().getUser();
        if (!TextUtils.isEmpty(model.fromId) && !TextUtils.isEmpty(model.toId)) {
            IMessageProvider provider = MessageProvider.Companion.getInstance().service;
            if (provider != null && userEntity != null) {
                // 主叫方发送
                if (model.fromId.equals(userEntity.getUserId())) {
                    provider.sendTRTCToWebSocket(videoStatus, model.toId, model.roomId, model.localId, 120);
                    // A CONNECT status additionally records the caller/callee pair through
                    // saveVideoChatNet.
                    if(videoStatus.getStatus() == MessageVideoStatusEnum.CONNECT.getValue()){
                        provider.saveVideoChatNet(model.fromId, model.toId);
                    }
                }
            }
        }
    }

    /**
     * Copies each known key from the invite JSON into mLastCallIMInfo, overwriting earlier values.
     * Keys missing from this invite keep their values from a previous call. Parsing finishes
     * before any put, so malformed JSON leaves the map unchanged.
     */
    private void processInviteData(String extra) {
        try {
            Gson gson = new Gson();
            // Gson reads JSON numbers in a raw Map as Double, which is why processCallModelData
            // casts version, call type and call end to Double.
            Map<String, Object> extraMap = gson.fromJson(extra, Map.class);
            if (extraMap == null) {
                LogUtils.dTag(TAG, "processInviteData extraMap is null, ignore");
                return;
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_LOCAL_ID)) {
                mLastCallIMInfo.put(CallModel.SIGNALING_EXTRA_KEY_LOCAL_ID, extraMap.get(CallModel.SIGNALING_EXTRA_KEY_LOCAL_ID));
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_ID)) {
                mLastCallIMInfo.put(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_ID, extraMap.get(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_ID));
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_NAME)) {
                mLastCallIMInfo.put(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_NAME, extraMap.get(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_NAME));
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_AVATAR)) {
                mLastCallIMInfo.put(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_AVATAR, extraMap.get(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_AVATAR));
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_TO_ID)) {
                mLastCallIMInfo.put(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_TO_ID, extraMap.get(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_TO_ID));
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_VERSION)) {
                mLastCallIMInfo.put(CallModel.SIGNALING_EXTRA_KEY_VERSION, extraMap.get(CallModel.SIGNALING_EXTRA_KEY_VERSION));
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_CALL_TYPE)) {
                mLastCallIMInfo.put(CallModel.SIGNALING_EXTRA_KEY_CALL_TYPE, extraMap.get(CallModel.SIGNALING_EXTRA_KEY_CALL_TYPE));
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_CALL_END)) {
                mLastCallIMInfo.put(CallModel.SIGNALING_EXTRA_KEY_CALL_END, extraMap.get(CallModel.SIGNALING_EXTRA_KEY_CALL_END));
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_ROOM_ID)) {
                mLastCallIMInfo.put(CallModel.SIGNALING_EXTRA_KEY_ROOM_ID, extraMap.get(CallModel.SIGNALING_EXTRA_KEY_ROOM_ID));
            }
            if (extraMap.containsKey(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_IS_RANDOM)) {
                mLastCallIMInfo.put(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_IS_RANDOM, extraMap.get(CallModel.SIGNALING_EXTRA_KEY_WEB_SOCKET_IS_RANDOM));
            }
        } catch (JsonSyntaxException e) {
            LogUtils.dTag(TAG, "processInviteData JsonSyntaxException:" + e);
        }

    }

}
