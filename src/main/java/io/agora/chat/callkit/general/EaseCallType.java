package io.agora.chat.callkit.general;

/**
 * Kind of call: one-to-one or conference, voice or video.
 */
public enum EaseCallType {
    SINGLE_VOICE_CALL,
    SINGLE_VIDEO_CALL,
    CONFERENCE_VOICE_CALL,
    CONFERENCE_VIDEO_CALL
}
