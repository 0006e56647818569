/*
 * Holds a reply's voice details; the duration is kept as a string, not a number.
 */
package com.ralrofen.message.entity

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ReplyVoiceInfo(
    @SerializedName("duration")
    var voiceDuration: String = "",
    @SerializedName("url")
    var replyVoiceUrl: String = "",
): Serializable
