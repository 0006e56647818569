/*
 * A single reply under a top-level comment, read from JSON through Gson; its parentId names the
 * comment whose replies list it belongs in.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Uses the same JSON key names as the top-level comment entity but has no nested replies of its
 * own.
 */
data class CompanionCommentReplyEntity(
    @SerializedName("commentContent")
    var content: String = "",
    @SerializedName("commentCreated")
    var created: Int = 0,
    @SerializedName("commentId")
    var commentId: String = "",
    @SerializedName("membership")
    var membership: Int = 0,
    /**
     * 该评论属于的企伴id
     */
    @SerializedName("companionId")
    var companionId: String = "",
    /**
     * parentId  属于的父评论id
     */

    @SerializedName("parentId")
    var parentId: String = "",
) : BaseUserStatusEntity(), Serializable
