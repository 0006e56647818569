package ok.listener;

import okhttp3.Response;
import okio.ByteString;

/**
 * Callbacks of WsManager's socket. Each does nothing unless a listener overrides it.
 */
public abstract class WsStatusListener {

    public void onOpen(Response response) {
    }

    /**
     * @param data the message parsed as CommonMessageResponseEntity
     */
    public <T> void onMessage(String text, T data) {
    }

    public void onMessage(ByteString bytes) {
    }

    public void onClosing(int code, String reason) {
    }

    public void onClosed(int code, String reason) {
    }

    public void onFailure(Throwable t, Response response) {
    }

    public void onConnecting() {
    }

    public void onConnected() {
    }

    public void onReconnect() {
    }

    public void onDisconnect() {
    }
}
