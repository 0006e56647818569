/*
 * A companion's top-level comment, read from JSON through Gson, holding the replies loaded so far
 * along with local loading, expand and pinned state.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CompanionCommentEntity(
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
     * 子评论
     */
    @SerializedName("replies")
    var replies: MutableList<CompanionCommentReplyEntity> = ArrayList(),
    @SerializedName("replyCnt")
    var replyCnt: Int = 0,

    /**
     * 是否正在加载更多评论
     */
    var isLoading: Boolean = false,
    /**
     * 是否显示所有评论
     */
    var isExpand: Boolean = false,
    var pinned: Int = 0,
) : BaseUserStatusEntity(), Serializable
