/*
 * Holds one read_time string, which stays empty unless it is set.
 */
package com.ralrofen.message.entity

data class MessageVoicePlayStatusReplyInfo(
    var read_time: String = ""
)
