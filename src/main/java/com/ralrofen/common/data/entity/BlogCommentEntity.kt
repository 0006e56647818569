/*
 * Holds one blog comment as Gson maps it from JSON, with its nested replies and reply count, plus
 * fields for paging and loading replies.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor.
 * currentReplyPage starts at 1, and Gson matches it and isLoading by their property names.
 */
data class BlogCommentEntity(
    @SerializedName("content")
    var content: String = "",
    @SerializedName("created")
    var created: Int = 0,
    @SerializedName("commentId")
    var commentId: String = "",
    @SerializedName("membership")
    var membership: Int = 0,
    @SerializedName("blogId")
    var blogId: String = "",
    @SerializedName("contentPending")
    var contentPending: String = "",
    @SerializedName("replies")
    var replies: MutableList<BlogReplyEntity> = mutableListOf(),
    @SerializedName("replyCnt")
    var replyCnt: Int = 0,
    var currentReplyPage: Int = 1,
    var isLoading: Boolean = false,
) : BaseUserStatusEntity(),Serializable
