/*
 * Holds one success story with its attachments, comments, author profile and votes; Gson reads the
 * JSON key "voters" into voteCnt.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and because
 * totalCommentNum sits in the body, equals, hashCode, copy and toString ignore it.
 */
data class SuccessStoryEntity(
    var anonymous : String = "",
    var attachments : MutableList<AttachmentEntity> = mutableListOf(),
    var cityId : String = "",
    var comments : MutableList<MoreInfoComment> = mutableListOf(),
    @SerializedName(value = "content")
    var content : String = "",
    @SerializedName(value = "profile")
    var profile : ProfileEntity? = ProfileEntity(),
    var relationship : String = "",
    var storyId : String = "",
    var userId : String = "",
    var username : String = "",
    var subject : String = "",
    var isVoted : Int = 0,
    @SerializedName(value = "voters")
    var voteCnt : Int = 0,
    var scrollIndex: Int = 0,
) : Serializable {
    // Always reported from the current comment list; the stored value is only written.
    var totalCommentNum: Int = 0
        get() = comments.size
}
