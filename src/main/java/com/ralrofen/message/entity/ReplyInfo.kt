/*
 * Describes the message a reply points to: its content, history id, user names, type id, reply
 * type, and nested image and voice details.
 */
package com.ralrofen.message.entity

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Java serialization of this class also needs the nested image and voice types to be Serializable,
 * and both are.
 */
data class ReplyInfo(
    @SerializedName("content")
    var replyContent: String = "",
    @SerializedName("history_id")
    var history_id: String = "",
    @SerializedName("to_username")
    var to_username: String = "",
    @SerializedName("replyToAnonymousName")
    var replyToAnonymousName: String = "",
    @SerializedName("type_id")
    var replyTypeId: String = "",
    @SerializedName("reply_type")
    var replyType: Int = 0,
    @SerializedName("image")
    var replyImage: ReplyImageInfo = ReplyImageInfo(),
    @SerializedName("voice")
    var replyVoice: ReplyVoiceInfo = ReplyVoiceInfo(),
): Serializable
