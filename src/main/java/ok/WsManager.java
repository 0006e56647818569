/*
 * Keeps one shared OkHttp WebSocket to the messaging host open, reconnects it with a growing
 * delay, and passes socket events to registered WsStatusListener objects on the Android main
 * thread. Callers get the shared instance from init or getDefault, add listeners, then call
 * startConnect. buildConnect sets the status to connecting, and initWebSocket opens the socket
 * with a URL built from the current access token. The inner OkHttp listener updates the status,
 * reads text frames for group ids and chatroom status, answers ping and pong frames, and schedules
 * tryReconnect on I/O failure. The integer status gates most steps: send needs 1, buildConnect
 * skips 0 and 1, and tryReconnect skips -1 and 1.
 */
package ok;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.NetworkUtils;
import com.google.gson.JsonSyntaxException;
import com.ralrofen.common.analysis.AnalysisHelper;
import com.ralrofen.common.data.entity.AccessToken;
import com.ralrofen.common.data.entity.UserEntity;
import com.ralrofen.common.manager.UserManager;
import com.ralrofen.common.net.Host;
import com.ralrofen.common.net.exception.ErrorCode;
import com.ralrofen.common.router.provider.IMessageProvider;
import com.ralrofen.common.router.provider.MessageProvider;
import com.ralrofen.libs.ActivityStackManager;
import com.ralrofen.libs.utils.AppUtil;
import com.ralrofen.libs.utils.Flog;
import com.ralrofen.libs.utils.json.JsonUtil;
import com.ralrofen.message.entity.CommonMessageResponseEntity;
import com.ralrofen.message.msgenum.MessageRoomType;
import com.ralrofen.message.msgenum.MessageTypeEnum;
import com.ralrofen.message.msgenum.MessageTypeIdEnum;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ok.listener.WsStatusListener;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

/**
 * Builder.build is the only constructor caller shown; init keeps the instance it builds in
 * defaultWebSocket, and later calls return that instance.
 */
public class WsManager implements IWsManager {

    private static final String TAG = "WsManager";

    /**
     * Cap for one reconnect delay: 1000 * 3600 ms, one hour. tryReconnect clamps each scheduled
     * delay to it, while the stored interval pair keeps growing.
     */
    private static final long MAX_INTERVAL = 1000 * 3600L;

    /**
     * Volatile so the double-checked lock in init sees a fully built instance;
     * disConnectAndReConnect also writes it.
     */
    private volatile static WsManager defaultWebSocket;

    /**
     * Set only in onOpen, never from the value newWebSocket returns, so it stays null until the
     * handshake completes and send refuses messages before then.
     */
    private WebSocket mWebSocket;
    /**
     * Built by initWebSocket and cleared by disconnect when a socket existed; the network listener
     * treats a non-null value as proof that a connection was set up earlier.
     */
    private Request mRequest;
    /**
     * Backoff pair: each tryReconnect schedules last + current, then shifts them. From the start
     * pair 0 and 1000 the delays are 1000, 2000, 3000, 5000, 8000 ms and so on; cancelReconnect
     * restores 0 and 1000.
     */
    private long lastTimeInterval = 0;
    private long currentTimeInterval = 1000;
    /**
     * Set from the builder, then overwritten by initWebSocket with the prefix plus the current
     * token; tryReconnect compares it with that string to notice a changed token.
     */
    private String wsUrl;
    /**
     * When false, tryReconnect returns at once, so no failure schedules a retry.
     */
    private final boolean isNeedReconnect;
    private NetworkUtils.OnNetworkStatusChangedListener listener;

    private int mCurrentStatus = -1;    //websocket连接状态: -1 disconnected, 0 connecting, 1 connected, 2 reconnecting, 3 failed
    /**
     * Set by stopConnect and cleared by startConnect; while true, tryReconnect and the
     * network-regained handler start nothing.
     */
    private boolean isManualClose = false;

    private OkHttpClient mOkHttpClient;
    /**
     * Copy-on-write lets OkHttp's reader thread iterate the list while the main thread adds or
     * removes listeners.
     */
    private final CopyOnWriteArrayList<WsStatusListener> mSocketListenerList = new CopyOnWriteArrayList<>();

    /**
     * Starts at 1 and is replaced from GROUP_CONNECTED frames and from SET_GROUP_STATUS frames
     * that name the current user.
     */
    private int selfChatroomStatus = 1;
    /**
     * Empty until a GROUP_CONNECTED frame of the matching groupType arrives; nothing resets these,
     * so values from an earlier connection stay until overwritten.
     */
    private String groupId = "";
    private String topicGroupId = "";
    private String anonymousGroupId = "";
    private String maleGroupId = "";
    private String femaleGroupId = "";
    private String millionaireGroupId = "";
    public int getSelfChatroomStatus() { return selfChatroomStatus; }
    public String getGroupId() { return groupId; }
    public String getWsUrl() { return wsUrl; }

    /**
     * Guards the status accessors and the URL and request setup in initWebSocket.
     */
    private final Lock mLock = new ReentrantLock();
    /**
     * Callbacks raised off the main thread are posted here so listeners run on the main looper;
     * the synthetic onClosed in disconnect and disConnectAndReConnect is called directly on the
     * caller's thread instead.
     */
    private final Handler wsMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by tryReconnect and removed by cancelReconnect. It calls buildConnect once per
     * non-null listener, so with no listeners it does nothing. Later passes normally find status
     * 0, set by the first pass, and skip.
     */
    private final Runnable reconnectRunnable = () -> {
        for (WsStatusListener listener : mSocketListenerList) {
            if (listener != null) {
                buildConnect();
            }
        }
    };

    /**
     * Holds mLock while the supplier runs and releases it in finally even if the supplier throws;
     * returns the supplier's value.
     */
    private <T> T withLock(Supplier<T> action) {
        mLock.lock();
        try {
            return action.get();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Like withLock, but acquires with lockInterruptibly, so a thread interrupted while waiting
     * gets InterruptedException instead of blocking.
     */
    private void withLockInterruptibly(Runnable action) throws InterruptedException {
        mLock.lockInterruptibly();
        try {
            action.run();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * The builder's client may be null; initWebSocket then creates one with createOkHttpClient.
     */
    public WsManager(Builder builder) {
        wsUrl = builder.wsUrl;
        isNeedReconnect = builder.needReconnect;
        mOkHttpClient = builder.mOkHttpClient;
    }

    /**
     * Derives the URL from the host prefix and the access token, using the prefix alone when there
     * is no token. It cancels the calls still held by the client's dispatcher, then asks OkHttp to
     * open a socket whose events go to mWebSocketListener. Opening is asynchronous: the result
     * arrives later in onOpen or onFailure.
     */
    private void initWebSocket() {
        if (mOkHttpClient == null) mOkHttpClient = createOkHttpClient();
        AccessToken token = UserManager.Companion.getInstance().getAccessToken();
        final String finalWsUrl
                = null == token
                ? Host.INSTANCE.getIM_CONNECT_URL_PREFIX()
                : (Host.INSTANCE.getIM_CONNECT_URL_PREFIX() + token.getAccessToken());

        // Runs outside the lock, before the new request is built.
        mOkHttpClient.dispatcher().cancelAll();
        try {
            withLockInterruptibly(() -> {
                this.wsUrl = finalWsUrl;
                mRequest = new Request.Builder().url(this.wsUrl).build();
                // the token is masked so that it does not end up in the log
                Flog.d(TAG, "wsUrl---------------------------->"
                        + mRequest.url().newBuilder().setQueryParameter("token", "***").build());

                mOkHttpClient.newWebSocket(mRequest, mWebSocketListener);
            });
        } catch (InterruptedException e0) {
            Flog.e(e0.toString());
            // Restores the interrupt flag that the catch cleared, so code further up can still see
            // it; no socket is opened on this path.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public WebSocket getWebSocket() {
        return mWebSocket;
    }

    public boolean isEmpty() {
        return mSocketListenerList.isEmpty();
    }

    /**
     * Acts only for a non-null listener and a non-empty list; removing a listener that was never
     * added changes nothing.
     */
    public void removeListener(WsStatusListener listener) {
        if (null != listener && !isEmpty()) {
            this.mSocketListenerList.remove(listener);
        }
    }

    /**
     * Ignores null and listeners already present, so one listener is not notified twice per event.
     */
    public void setWsStatusListener(WsStatusListener wsStatusListener) {
        if (wsStatusListener == null) {
            return;
        }

        if (!mSocketListenerList.contains(wsStatusListener)) {
            mSocketListenerList.add(wsStatusListener);
        }
    }

    /**
     * OkHttp calls these handlers on its own threads. Each handler passes the event to every
     * listener, posting through wsMainHandler unless it already runs on the main looper.
     */
    private final WebSocketListener mWebSocketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, final Response response) {
            Flog.d(TAG, "WsManager-----onOpen");
            // The socket is stored before the status becomes 1 because send checks both;
            // connected() then removes any pending retry and resets the backoff, so the next
            // failure waits 1000 ms again.
            mWebSocket = webSocket;
            setCurrentStatus(1);
            connected();
            for (WsStatusListener listener : mSocketListenerList) {
                if (listener != null) {
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        wsMainHandler.post(() -> listener.onOpen(response));
                    } else {
                        listener.onOpen(response);
                    }
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, final ByteString bytes) {
            Flog.d(TAG, "WsManager-----receiveMessage ByteString:" + bytes);
            for (WsStatusListener listener : mSocketListenerList) {
                if (listener != null) {
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        wsMainHandler.post(() -> listener.onMessage(bytes));
                    } else {
                        listener.onMessage(bytes);
                    }
                }
            }
        }

        private String unicodeToString(String str) {
            Pattern pattern = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
            Matcher matcher = pattern.matcher(str);
            char ch;
            while (matcher.find()) {
                String code = matcher.group(2);
                if (null != code) {
                    ch = (char) Integer.parseInt(code, 16);
                    String group = matcher.group(1);
                    if (null != group) {
                        str = str.replace(group, ch + "");
                    }
                }
            }

            return str;
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            try {
                Flog.d(TAG, "WsManager-----receiveMessage:" + unicodeToString(text));
                // Only JsonSyntaxException is caught around this block; other runtime exceptions
                // propagate out of this callback.
                CommonMessageResponseEntity messageResponse = JsonUtil.fromJson(text, CommonMessageResponseEntity.class);
                String type = messageResponse.getType();
                String groupType = messageResponse.getGroupType();
                // One map serves several analytics events; it is cleared before each refill, so
                // each event carries a single Result entry.
                HashMap<String, String> hashMap = new HashMap<>();

                UserEntity user = UserManager.Companion.getInstance().getUser();

                if (MessageTypeEnum.ERROR.getValue().equals(type)) {
                    // A send refused with ERROR_IM_CAN_NOT_SEND logs a failed event for text or
                    // image frames, plus a premium or standard event chosen by user.isGold();
                    // other type ids log nothing.
                    if (messageResponse.getCode() == ErrorCode.ERROR_IM_CAN_NOT_SEND.getCode()) {
                        if (messageResponse.getTypeId() == MessageTypeIdEnum.TEXT.getValue()) {
                            hashMap.put("Result", "Failed");
                            AnalysisHelper.Companion.logEvent("Chat_Message_Sent_Successful", hashMap, true);

                            if (user != null && user.isGold()) {
                                hashMap.clear();
                                hashMap.put("Result", "Failed");
                                AnalysisHelper.Companion.logEvent("Chat_Send_Premium_Successful", hashMap, true);
                            } else {
                                hashMap.clear();
                                hashMap.put("Result", "Failed");
                                AnalysisHelper.Companion.logEvent("Chat_Send_Standard_Successful", hashMap, true);
                            }
                        } else if (messageResponse.getTypeId() == MessageTypeIdEnum.IMAGE.getValue()) {
                            hashMap.put("Result", "Failed");
                            AnalysisHelper.Companion.logEvent("Chat_Pictures_Sent_Successful", hashMap, true);

                            if (user != null && user.isGold()) {
                                hashMap.clear();
                                hashMap.put("Result", "Failed");
                                AnalysisHelper.Companion.logEvent("Chat_Send_Premium_Successful", hashMap, true);
                            } else {
                                hashMap.clear();
                                hashMap.put("Result", "Failed");
                                AnalysisHelper.Companion.logEvent("Chat_Send_Standard_Successful", hashMap, true);
                            }
                        }
                    }
                    // For this code the status moves from connected (1) to failed (3). The message
                    // provider is told unless a connect or reconnect is under way (status 0 or 2).
                    // For example, status 1 becomes 3 and the provider is notified, while status 2
                    // stays 2 with no notice. The return then skips the listener relay below.
                    if (messageResponse.getCode() == 10001001) {
                        if (mCurrentStatus == 1) {
                            setCurrentStatus(3);
                        }

                        if (mCurrentStatus != 2 && mCurrentStatus != 0) {
                            IMessageProvider messageProvider = MessageProvider.Companion.getInstance().service;
                            if (null != messageProvider) messageProvider.receiverMessageError(messageResponse.getCode());
                        }

                        return;
                    }
                } else if (MessageTypeEnum.SAY.getValue().equals(type)) {
                    // Counts a frame as a successful send only when it came from the current user;
                    // other senders' frames log nothing.
                    if (null != user && messageResponse.getFromUid().equals(user.getUserId())) {
                        if (messageResponse.getTypeId() == MessageTypeIdEnum.TEXT.getValue()) {
                            hashMap.put("Result", "Successful");
                            AnalysisHelper.Companion.logEvent("Chat_Message_Sent_Successful", hashMap, true);
                        } else if (messageResponse.getTypeId() == MessageTypeIdEnum.IMAGE.getValue()) {
                            hashMap.put("Result", "Successful");
                            AnalysisHelper.Companion.logEvent("Chat_Pictures_Sent_Successful", hashMap, true);
                        }
                    }
                } else if (MessageTypeEnum.PING.getValue().equals(type)) {
                    // The server's ping gets a pong reply and its pong gets a ping reply; this
                    // runs alongside the 40-second protocol pings that OkHttp sends.
                    webSocket.send("{\"type\":\"pong\"}");
                } else if (MessageTypeEnum.PONG.getValue().equals(type)) {
                    webSocket.send("{\"type\":\"ping\"}");
                } else if (MessageTypeEnum.GROUP_CONNECTED.getValue().equals(type)) {
                    // Stores the group id in the field for the frame's groupType; an unknown
                    // groupType stores no id, but the chatroom status below is still copied.
                    if (MessageRoomType.COMMON.getValue().equals(groupType)) {
                        groupId = messageResponse.getGroupId();
                    } else if (MessageRoomType.ANONYMOUS.getValue().equals(groupType)) {
                        anonymousGroupId = messageResponse.getGroupId();
                    } else if (MessageRoomType.TOPIC.getValue().equals(groupType)) {
                        topicGroupId = messageResponse.getGroupId();
                    } else if (MessageRoomType.MALE.getValue().equals(groupType)) {
                        maleGroupId = messageResponse.getGroupId();
                    } else if (MessageRoomType.FEMALE.getValue().equals(groupType)) {
                        femaleGroupId = messageResponse.getGroupId();
                    } else if (MessageRoomType.MILLIONAIRES.getValue().equals(groupType)) {
                        millionaireGroupId = messageResponse.getGroupId();
                    }

                    selfChatroomStatus = messageResponse.getChatroomStatus();
                } else if (MessageTypeEnum.SET_GROUP_STATUS.getValue().equals(type)) {
                    // The new chatroom status applies only when the frame names the current user.
                    if (null != user && messageResponse.getImChatRoomUserId().equals(user.getUserId())) {
                        selfChatroomStatus = messageResponse.getChatroomStatus();
                    }
                }

                // Each frame that passes the checks above reaches every listener with both the raw
                // text and the parsed entity.
                for (WsStatusListener listener : mSocketListenerList) {
                    if (listener != null) {
                        if (Looper.myLooper() != Looper.getMainLooper()) {
                            wsMainHandler.post(() -> listener.onMessage(text, messageResponse));
                        } else {
                            listener.onMessage(text, messageResponse);
                        }
                    }
                }
            } catch (JsonSyntaxException syntaxException) {
                Flog.e(syntaxException.toString());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, final int code, final String reason) {
            Flog.d(TAG, "WsManager-----onClosing reason:" + reason + "code:" + code);
            for (WsStatusListener listener : mSocketListenerList) {
                if (listener != null) {
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        wsMainHandler.post(() -> listener.onClosing(code, reason));
                    } else {
                        listener.onClosing(code, reason);
                    }
                }
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, final int code, final String reason) {
            Flog.d(TAG, "WsManager-----onClosed reason:" + reason + "code:" + code);
            for (WsStatusListener listener : mSocketListenerList) {
                if (listener != null) {
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        wsMainHandler.post(() -> listener.onClosed(code, reason));
                    } else {
                        listener.onClosed(code, reason);
                    }
                }
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, final Throwable t, final Response response) {
            try {
                // Loads the whole error body into the source's buffer and reads a clone, so the
                // body's own bytes stay unread. The charset falls back to UTF-8, and nothing is
                // logged when the body has no content type.
                if (null != response) {
                    ResponseBody body = response.body();
                    if (null != body) {
                        BufferedSource source = body.source();
                        source.request(Long.MAX_VALUE);
                        Buffer buffer = source.getBuffer();
                        MediaType contentType = body.contentType();
                        if (null != contentType) {
                            Charset charset = contentType.charset(StandardCharsets.UTF_8);
                            if (null != charset) {
                                String responseBody = buffer.clone().readString(charset);
                                Flog.d(TAG, "WsManager-----onFailure Response:" + responseBody + "\n----Throwable:" + t);
                            }
                        }
                    }
                } else {
                    Flog.d(TAG, "WsManager-----onFailure Throwable:" + t);
                }
            } catch (Exception e) {
                Flog.d(TAG, "WsManager try catch:" + e);
            }

            Flog.e(TAG, "WebSocket connection failure: " + t.getMessage(), t);
            // The status is set to failed first because tryReconnect returns on -1 or 1; only
            // IOException failures schedule a retry, and other throwables leave the status at 3.
            setCurrentStatus(3);
            if (t instanceof IOException) {
                tryReconnect();
            }
            for (WsStatusListener listener : mSocketListenerList) {
                if (listener != null) {
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        wsMainHandler.post(() -> listener.onFailure(t, response));
                    } else {
                        listener.onFailure(t, response);
                    }
                }
            }
        }

        private void connected() {
            cancelReconnect();
        }
    };

    @Override
    public boolean isWsConnected() {
        // Like the other status checks, this reads the field under mLock and compares it with one
        // code.
        return withLock(() -> mCurrentStatus == 1);
    }

    @Override
    public boolean isWsConnecting() {
        return withLock(() -> mCurrentStatus == 0);
    }

    @Override
    public boolean isWsDisconnected() {
        return withLock(() -> mCurrentStatus == -1);
    }

    @Override
    public boolean isWsReconnect() {
        return withLock(() -> mCurrentStatus == 2);
    }

    @Override
    public int getCurrentStatus() {
        return withLock(() -> mCurrentStatus);
    }

    /**
     * Stores the value under the lock, then notifies listeners outside it, directly on the main
     * looper and through wsMainHandler elsewhere.
     */
    @Override
    public void setCurrentStatus(int currentStatus) {
        withLock(() -> {
            this.mCurrentStatus = currentStatus;
            return currentStatus;
        });

        Flog.d(TAG, "setCurrentStatus: " + currentStatus);

        for (WsStatusListener listener : mSocketListenerList) {
            if (listener != null) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    doOnMainThread(currentStatus, listener);
                } else {
                    postToMainThread(currentStatus, listener);
                }
            }
        }
    }

    /**
     * Maps -1, 0, 1 and 2 to the matching listener callback. Any other value reaches default,
     * which throws IllegalStateException in debug builds and does nothing otherwise.
     */
    private void doOnMainThread(int currentStatus, WsStatusListener wsStatusListener) {
        switch (currentStatus) {
            case -1:
                wsStatusListener.onDisconnect();
                break;
            case 0:
                wsStatusListener.onConnecting();
                break;
            case 1:
                wsStatusListener.onConnected();
                break;
            case 2:
                wsStatusListener.onReconnect();
                break;
            default:
                if (AppUtil.INSTANCE.isDebug()) {
                    throw new IllegalStateException("Unexpected value: " + currentStatus);
                }
        }
    }

    /**
     * Posts the same mapping to the main looper. Status 3 is accepted but posts nothing, so
     * listeners learn of a failure from onFailure rather than from a status callback.
     */
    private void postToMainThread(int currentStatus, WsStatusListener wsStatusListener) {
        switch (currentStatus) {
            case -1:
                wsMainHandler.post(wsStatusListener::onDisconnect);
                break;
            case 0:
                wsMainHandler.post(wsStatusListener::onConnecting);
                break;
            case 1:
                wsMainHandler.post(wsStatusListener::onConnected);
                break;
            case 2:
                wsMainHandler.post(wsStatusListener::onReconnect);
                break;
            case 3: break;
            default:
                if (AppUtil.INSTANCE.isDebug()) {
                    throw new IllegalStateException("Unexpected value: " + currentStatus);
                }
        }
    }

    @Override
    public void startConnect() {
        // Clears the manual-close flag before connecting, so later failures may retry again.
        isManualClose = false;
        buildConnect();
    }

    @Override
    public void stopConnect() {
        // Sets the flag before tearing down, so tryReconnect returns at once for failures reported
        // afterwards.
        isManualClose = true;
        disconnect();
    }

    /**
     * Retries only while reconnecting is enabled, the close was not manual, and the main-tab
     * activity is still in the activity stack. A changed token triggers an immediate rebuild.
     * Otherwise the status becomes 2 and buildConnect runs after the backoff delay.
     */
    private void tryReconnect() {
        if (!isNeedReconnect || isManualClose) {
            return;
        }

        // Resolves the "/main/mainTab" route to its destination class through
        // LogisticsCenter.completion. When that activity is not in the stack, the socket is closed
        // and network watching stops instead of retrying.
        Postcard postcard = ARouter.getInstance().build("/main/mainTab");
        LogisticsCenter.completion(postcard);
        Class<?> clazz = postcard.getDestination();
        if (!ActivityStackManager.Companion.getInstance().containActivity(clazz.getName())) {
            disconnect();
            unregisterNetworkStatusChangedListener();
            return;
        }

        AccessToken accessToken = UserManager.Companion.getInstance().getAccessToken();
        // When the current token no longer matches the URL in use, rebuilds at once with the new
        // URL instead of waiting for a backoff delay.
        if (null != accessToken && null != wsUrl && !wsUrl.equals(Host.INSTANCE.getIM_CONNECT_URL_PREFIX() + accessToken.getAccessToken())) {
            disConnectAndReConnect(Host.INSTANCE.getIM_CONNECT_URL_PREFIX() + accessToken.getAccessToken());
            return;
        }

        // Skips when the status is disconnected or connected; statuses 0, 2 and 3 continue to the
        // retry below.
        if (mCurrentStatus == -1) return;
        if (mCurrentStatus == 1) return;

        Flog.d(TAG, "WsManager-----tryReconnect");
        setCurrentStatus(2);

        // Example: after retries of 1000, 2000 and 3000 ms the pair is 2000 and 3000, so the next
        // delay is 5000 ms. Once the sum passes 3,600,000, each retry waits one hour.
        long delay = lastTimeInterval + currentTimeInterval;
        lastTimeInterval = currentTimeInterval;
        currentTimeInterval = delay;

        Flog.d(TAG, "WsManager-----tryReconnect delay:" + delay);
        Flog.d(TAG, "WsManager-----tryReconnect hasToken:" + (UserManager.Companion.getInstance().getAccessToken() != null));

        // Posted on the main handler, so the retry's buildConnect runs on the main thread.
        wsMainHandler.postDelayed(reconnectRunnable, Math.min(delay, MAX_INTERVAL));
    }

    /**
     * Removes a pending retry and restores the starting pair, so the next retry waits 1000 ms.
     */
    private void cancelReconnect() {
        wsMainHandler.removeCallbacks(reconnectRunnable);
        lastTimeInterval = 0;
        currentTimeInterval = 1000;
    }

    private void disconnect() {
        // Returns early when already disconnected with no socket left, so a second call sends no
        // close and no extra onDisconnect.
        if (mCurrentStatus == -1 && mWebSocket == null) return;

        cancelReconnect();
        if (mOkHttpClient != null) {
            mOkHttpClient.dispatcher().cancelAll();
            mOkHttpClient = null;
        }

        if (mWebSocket != null) {
            // OkHttp's close returns false when the socket is already closing, closed or
            // cancelled. Listeners then get a synthetic onClosed with 1001, called here on the
            // caller's thread.
            boolean isClosed = mWebSocket.close(1000, "normal close");
            if (!isClosed) {
                for (WsStatusListener listener : mSocketListenerList) {
                    if (listener != null) listener.onClosed(1001, "abnormal close");
                }
            }

            mWebSocket = null;
            mRequest = null;
        }

        Flog.d(TAG, "WsManager-----disconnect");
        // Listeners get onDisconnect last, after the socket, request and client have been dropped.
        setCurrentStatus(-1);
    }

    /**
     * Tears down as disconnect does, but without its early return, then reconnects on this same
     * instance. Because defaultWebSocket already points here, init returns this and ignores its
     * URL.
     */
    public void disConnectAndReConnect(String webSocketUrl) {
        cancelReconnect();
        if (mOkHttpClient != null) {
            mOkHttpClient.dispatcher().cancelAll();
            mOkHttpClient = null;
        }

        if (mWebSocket != null) {
            boolean isClosed = mWebSocket.close(1000, "normal close");
            if (!isClosed) {
                for (WsStatusListener listener : mSocketListenerList) {
                    if (listener != null) listener.onClosed(1001, "abnormal close");
                }
            }

            mWebSocket = null;
            mRequest = null;
        }

        Flog.d(TAG, "WsManager-----disConnectAndReConnect");
        setCurrentStatus(-1);
        // The field is pointed at this instance first, so init returns it instead of building a new one.
        defaultWebSocket = this;

        // initWebSocket rebuilds wsUrl from the prefix and the current token, so the socket opens
        // with that value rather than this argument.
        this.wsUrl = webSocketUrl;
        defaultWebSocket = WsManager.init(webSocketUrl);
        startConnect();
    }

    /**
     * Skips while connected or connecting, so a call made during an attempt starts no second
     * socket; statuses -1, 2 and 3 start a new attempt.
     */
    private void buildConnect() {
        int status = getCurrentStatus();
        switch (status) {
            case 1:
            case 0:
                break;
            default:
                Flog.d(TAG, "WsManager-----buildConnect()");
                setCurrentStatus(0);
                initWebSocket();
        }
    }

    @Override
    public boolean sendMessage(String msg) {
        boolean isSendSuccess = send(msg);
        if (isSendSuccess) {
            Flog.d(TAG, "WsManager sendMessage success:" + msg);
        } else {
            Flog.d(TAG, "WsManager sendMessage failed:" + msg);
        }
        return isSendSuccess;
    }

    @Override
    public boolean sendMessage(ByteString byteString) {
        return send(byteString);
    }

    /**
     * Sends only when a socket exists and the status is 1. A String goes as text and a ByteString
     * as binary; any other type returns false. A send that OkHttp refuses marks the status failed
     * and calls tryReconnect.
     */
    private boolean send(Object msg) {
        boolean isSend = false;
        if (mWebSocket != null && mCurrentStatus == 1) {
            if (msg instanceof String) {
                isSend = mWebSocket.send((String) msg);
            } else if (msg instanceof ByteString) {
                isSend = mWebSocket.send((ByteString) msg);
            }
            if (!isSend) {
                setCurrentStatus(3);
                tryReconnect();
            }
        }
        return isSend;
    }

    public String getTopicGroupId() {
        return topicGroupId;
    }

    public String getAnonymousGroupId() {
        return anonymousGroupId;
    }

    public String getMaleGroupId() {
        return maleGroupId;
    }

    public String getFemaleGroupId() {
        return femaleGroupId;
    }

    public String getMillionaireGroupId() {
        return millionaireGroupId;
    }

    /**
     * Null until init has run.
     */
    public static WsManager getDefault() {
        return defaultWebSocket;
    }

    /**
     * Double-checked locking on the volatile field: the first call creates the instance with a
     * fresh client and reconnecting enabled, and later calls return it and ignore url.
     */
    public static WsManager init(String url) {
        if (defaultWebSocket == null) {
            synchronized (WsManager.class) {
                if (defaultWebSocket == null) {
                    defaultWebSocket = new WsManager
                            .Builder()
                            .client(createOkHttpClient())
                            .needReconnect(true)
                            .wsUrl(url)
                            .build();
                }
            }
        }

        return defaultWebSocket;
    }

    /**
     * Builds a client that sends protocol pings every 40 seconds and retries connection failures;
     * used by init and by initWebSocket after disconnect dropped the client.
     */
    private static OkHttpClient createOkHttpClient() {
        return new OkHttpClient()
                .newBuilder()
                .pingInterval(40, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * Returns when the stored listener is already registered; otherwise builds and registers a new
     * one. Losing the network sets the status to -1, and regaining it reconnects only when the
     * status is -1, the close was not manual, and a request exists.
     */
    public void registerNetworkStatusChangedListener() {
        if (NetworkUtils.isRegisteredNetworkStatusChangedListener(listener)) {
            return;
        }

        listener = new NetworkUtils.OnNetworkStatusChangedListener() {
            @Override
            public void onDisconnected() {
                Flog.d(TAG, "WsManager-----NetworkStatusChanged DISCONNECTED");
                setCurrentStatus(-1);
            }

            @Override
            public void onConnected(NetworkUtils.NetworkType networkType) {
                Flog.d(TAG, "WsManager-----NetworkStatusChanged onConnected:" + networkType.toString());
                Flog.d(TAG, "WsManager-----NetworkStatusChanged onConnected mCurrentStatus:" + mCurrentStatus);
                // disconnect first closes any leftover socket, or returns early when none remains;
                // buildConnect then starts a fresh attempt from status -1.
                if (getCurrentStatus() == -1 && !isManualClose && mRequest != null) {
                    disconnect();
                    buildConnect();
                }
            }
        };

        NetworkUtils.registerNetworkStatusChangedListener(listener);
    }

    /**
     * tryReconnect calls this when the main-tab activity is gone, after disconnect.
     */
    public void unregisterNetworkStatusChangedListener() {
        NetworkUtils.unregisterNetworkStatusChangedListener(listener);
    }

    /**
     * needReconnect defaults to true; url and client stay null unless set, and a null client is
     * filled in later by initWebSocket.
     */
    public static final class Builder {

        private String wsUrl;
        private boolean needReconnect = true;
        private OkHttpClient mOkHttpClient;

        public Builder wsUrl(String val) {
            wsUrl = val;
            return this;
        }

        public Builder client(OkHttpClient val) {
            mOkHttpClient = val;
            return this;
        }

        public Builder needReconnect(boolean val) {
            needReconnect = val;
            return this;
        }

        public WsManager build() {
            return new WsManager(this);
        }
    }
}
