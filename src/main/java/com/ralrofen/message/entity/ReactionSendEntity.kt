package com.ralrofen.message.entity

import com.google.gson.annotations.SerializedName

/**
 * 发送反应: status 1 adds the reaction typeId to the message, 2 takes it back.
 */
data class ReactionSendEntity(
    val type: String = "reaction",
    @SerializedName("type_id")
    var typeId: Int = 0,
    var status: Int = 1,
    @SerializedName("user_id")
    var userId: String = "",
    @SerializedName("user_name")
    var userName: String = "",
    @SerializedName("to_uid")
    var toUid: String = "",
    @SerializedName("message_id")
    var messageId: String = "",
    @SerializedName("room_id")
    var roomId: String = "",
)
