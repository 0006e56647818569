/*
 * Gson-mapped reaction summary with a total count, a used flag (any value above zero), type and
 * visibility.
 */
package com.ralrofen.message.entity

import com.google.gson.annotations.SerializedName

data class ReactionInfo(
    var cnt: Int = 0, //总数
    @SerializedName(value = "reacted")
    var reacted: Int = 0, // 0 没使用过  >0 使用过
    @SerializedName(value = "type")
    var type: Int = 0,
    var visibility: Int = 0
)
