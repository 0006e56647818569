/*
 * A plain holder with public mutable fields and no methods; each constant is the map key for one
 * field. startCall in AgoraVideoProviderImpl puts four of these keys (local id, from id, to id,
 * room id) into the listener's map.
 */
package com.ralrofen.agora.av;

/**
 * The call info that an invite's ext carries, under the SIGNALING_EXTRA_KEY_* keys.
 */
public class CallModel {
    public static final String SIGNALING_EXTRA_KEY_LOCAL_ID = "local_id";
    public static final String SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_ID = "web_socket_from_id";
    public static final String SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_NAME = "web_socket_from_name";
    public static final String SIGNALING_EXTRA_KEY_WEB_SOCKET_FROM_AVATAR = "web_socket_from_avatar";
    public static final String SIGNALING_EXTRA_KEY_WEB_SOCKET_TO_ID = "web_socket_to_id";
    public static final String SIGNALING_EXTRA_KEY_VERSION = "version";
    public static final String SIGNALING_EXTRA_KEY_CALL_TYPE = "call_type";
    public static final String SIGNALING_EXTRA_KEY_CALL_END = "call_end";
    public static final String SIGNALING_EXTRA_KEY_ROOM_ID = "room_id";
    public static final String SIGNALING_EXTRA_KEY_WEB_SOCKET_IS_RANDOM = "web_socket_is_random";

    public String localId;
    public String fromId;
    public String fromName;
    public String fromAvatar;
    public String toId;
    /**
     * version, callType and duration are int fields, so an unset value reads as 0, while the
     * String fields read as null until they are set.
     */
    public int version;
    public int callType;
    public int duration;
    public String roomId;
    public String webSocketIsRandom;
}
