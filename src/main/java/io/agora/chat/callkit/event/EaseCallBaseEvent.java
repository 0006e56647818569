/*
 * Holds public mutable fields common to call events; unset references stay null and timeStamp
 * stays zero.
 */
package io.agora.chat.callkit.event;

import io.agora.chat.callkit.general.EaseCallAction;

public class EaseCallBaseEvent {
    public EaseCallAction callAction;
    public long timeStamp;
    public String userId;
    public String callerDevId;
    public String calleeDevId;
    public String callId;
    public String msgType;
}
