package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * @Description 日志数据
 */
data class BlogEntity(
    @SerializedName(value = "picsInfo") var picsInfo: MutableList<BlogPictureInfoEntity> = arrayListOf(),
    @SerializedName(value = "comments") var comments: MutableList<BlogCommentEntity> = arrayListOf(),
    @SerializedName(value = "isVoted") var isVoted: Int = 0,
    @SerializedName(value = "voteCnt") var voteCnt: Int = 0,
    @SerializedName(value = "viewsCnt") var viewsCnt: Int = 0,
    @SerializedName(value = "voters") var voters: MutableList<BlogLikerEntity> = arrayListOf(),
    @SerializedName(value = "membership") var membership: String = "",
    @SerializedName(value = "created") var created: Int = 0,
    @SerializedName(value = "title") var title: String = "",
    @SerializedName(value = "content") var content: String = "",
    @SerializedName(value = "blogId") var blogId: String = "",
    @SerializedName(value = "commentsCnt") var commentsCnt: Int = 0,
    @SerializedName(value = "titlePending") var titlePending: String = "",
    @SerializedName(value = "contentPending") var contentPending: String = "",
    @SerializedName(value = "hashtag") var hashtag: MutableList<TagEntity> = arrayListOf(),
    @SerializedName(value = "pollList") var pollList: MutableList<BlogPollEntity> = arrayListOf(),
    @SerializedName(value = "pcUpdate") var pcUpdate: Int = 0,
    @SerializedName(value = "youtubeurl") var youtubeUrl: String = "",
    @SerializedName(value = "isFollowed") var isFollowed: Int = 0,
    var contest: ContestEntity = ContestEntity(),
    var blogType: Int = 0
) : BaseUserStatusEntity(), Serializable
