/*
 * Holds one comment on a timeline post as parsed by Gson, with its replies and the user status
 * fields it inherits from BaseUserStatusEntity. Identity rests on the comment id, timeline id and
 * user id together. The comment text is cleaned each time it is read.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import com.ralrofen.common.util.StringUtils
import java.io.Serializable

class TimeLineCommentEntity
(
        commentContent: String = "",
        @SerializedName("commentCreated") var commentCreated: Int = 0,
        @SerializedName("commentId") var commentId: String = "",
        @SerializedName("timelineId") var timelineId: String = "",
        @SerializedName("replies") var replies: MutableList<MomentReplyEntity> = mutableListOf(),
        var isHideReplies: Boolean? = false,
        @SerializedName("atCommentId") var atCommentId: String = ""
) : BaseUserStatusEntity(), Serializable {

    companion object {
        private const val serialVersionUID = 1003468445927589346L
    }

    // Text, creation time and replies are ignored here, so an edited or reloaded copy of a comment
    // still equals the earlier one.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TimeLineCommentEntity

        if (commentId != other.commentId) return false
        if (timelineId != other.timelineId) return false
        if (userId != other.userId) return false

        return true
    }

    override fun hashCode(): Int {
        // Built from the same three fields as equals, so equal comments always share a hash code.
        var result = commentId.hashCode()
        result = 31 * result + timelineId.hashCode()
        result = 31 * result + userId.hashCode()
        return result
    }

    @SerializedName("commentContent") var commentContent: String = commentContent
        get() {
            if (field.length > 0) {
                // The cleaned text is written back into the field, so later reads and
                // serialization see it; an empty string skips the cleaning call.
                field = StringUtils.deleteSugar(field)
            }
            return field
        }

}
