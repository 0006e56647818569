/*
 * Holds one answer record parsed from JSON by Gson, where each upper-case key is bound to a field
 * through its SerializedName annotation.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

/**
 * Flags and counts such as LIKED, VERIFIED and VOTE_CNT stay as strings, and only POSITIVE_SINCE
 * is numeric; liked, voteCnt and aiReply are var, so they can be changed after parsing.
 */
data class StdAnswerEntity(
    @SerializedName("ANONYMOUSLY")
    val anonymously: String,
    @SerializedName("ANSWER")
    val answer: String,
    @SerializedName("ANSWER_ID")
    val answerId: String,
    @SerializedName("AUTHOR_ID")
    val authorId: String,
    @SerializedName("AVATAR")
    val avatar: String,
    @SerializedName("AVATAR_ID")
    val avatarId: String,
    @SerializedName("IS_COUNSELOR")
    val isCounselor: String,
    @SerializedName("LIKED")
    var liked: String,
    @SerializedName("MEMBERSHIP")
    val membership: String,
    @SerializedName("MY_ROWNUM")
    val myRowNum: String,
    @SerializedName("POSITIVE_SINCE")
    val positiveSince: Long,
    @SerializedName("POSTED_DATE")
    val postedDate: String,
    @SerializedName("USERNAME")
    val userName: String,
    @SerializedName("VERIFIED")
    val verified: String,
    @SerializedName("VOTE_CNT")
    var voteCnt: String?,
    @SerializedName("AI_REPLY")
    var aiReply: String?
)
