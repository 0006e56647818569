package ok;

import okhttp3.WebSocket;
import okio.ByteString;

/**
 * The chat socket as WsManager offers it: its socket, its connection status, connecting, and sending.
 */
public interface IWsManager {

    WebSocket getWebSocket();

    void startConnect();

    void stopConnect();

    boolean isWsConnected();

    boolean isWsConnecting();

    boolean isWsDisconnected();

    boolean isWsReconnect();

    int getCurrentStatus();

    void setCurrentStatus(int currentStatus);

    boolean sendMessage(String msg);

    boolean sendMessage(ByteString byteString);
}
