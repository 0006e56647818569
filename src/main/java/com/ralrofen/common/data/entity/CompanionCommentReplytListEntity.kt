/*
 * A Gson-read wrapper that pairs a list of replies with the count value sent beside it.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CompanionCommentReplytListEntity(
    @SerializedName("list")
    var list: List<CompanionCommentReplyEntity> = ArrayList(),
    @SerializedName("count")
    var count: Int = 0,
) : BaseUserStatusEntity(), Serializable
