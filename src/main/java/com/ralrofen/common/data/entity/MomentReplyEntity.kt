package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 时光回复（评论）
 */
class MomentReplyEntity(
    @SerializedName("commentId")
    var commentId: String = "",
    /**
     * 被回复的评论 Id
     */
    @SerializedName("atCommentId")
    var atCommentId: String = "",
    @SerializedName("commentContent")
    var commentContent: String = "",
    @SerializedName("commentCreated")
    var commentCreated: String = "",
    @SerializedName("contentPending")
    var contentPending: String = "",
    @SerializedName("membership")
    var membership: Int = 0,
    ) : BaseUserStatusEntity(), Serializable
