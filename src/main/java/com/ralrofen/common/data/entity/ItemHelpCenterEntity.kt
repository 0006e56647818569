/*
 * Models one help-center item mapped from JSON keys through Gson annotations: its text, comment
 * and like counts with their lists, location codes, a vote value and a type. It extends
 * BaseUserStatusEntity's inherited fields.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only comments and likes have no default, so both lists must be given on construction; every
 * other field falls back to zero or an empty string.
 */
open class ItemHelpCenterEntity(
    @SerializedName("commentCnt")
    var commentCnt: Int = 0,
    @SerializedName("comments")
    var comments: List<HelpCenterCommentsEntity>,
    @SerializedName("countCode")
    var countCode: String = "",
    @SerializedName("help")
    var help: String = "",
    @SerializedName("likeCnt")
    var likeCnt: Int = 0,
    @SerializedName("likes")
    var likes: List<UserEntity>,
    @SerializedName("stateAbbr")
    var stateAbbr: String = "",
    @SerializedName("verifiedIncome")
    var verifiedIncome: Int = 0,
    @SerializedName("voted")
    var voted: Int = 0,
    @SerializedName("type")
    var type: Int = 0,
    @SerializedName("id")
    var id: String = "",
) : BaseUserStatusEntity(),Serializable
