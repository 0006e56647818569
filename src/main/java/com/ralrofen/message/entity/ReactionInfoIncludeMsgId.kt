/*
 * Pairs a reaction's count, reacted value and type with the id of its message.
 */
package com.ralrofen.message.entity

import com.google.gson.annotations.SerializedName

data class ReactionInfoIncludeMsgId(
    var cnt: Int = 0,
    @SerializedName("reacted")
    var reacted: Int = 0,
    @SerializedName("type")
    var type: Int = 0,
    var msgId: String = "",
)
