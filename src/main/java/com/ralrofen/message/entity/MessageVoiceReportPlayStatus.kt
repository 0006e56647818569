package com.ralrofen.message.entity

/**
 * 上报语音消息已播放
 */
data class MessageVoiceReportPlayStatus(
    var message_id: String = "",
    var prof_id: String = "",
    var type: String = "open_voice"
)
