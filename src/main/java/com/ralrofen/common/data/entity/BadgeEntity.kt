/*
 * Holds the per-category counts of new and total items that back the app's badge indicators, plus
 * a list of group names and an observeType string. Gson fills it from JSON, matching each field
 * through its SerializedName key. Because every field is a Serializable value or a list, the whole
 * object can be passed through Java serialization.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor, and
 * Gson uses it, leaving any key absent from the JSON at 0, an empty list or an empty string. A
 * field without SerializedName is matched by its own name (for example unReadCount). Some fields
 * differ from their keys: likedMeWithoutMatched reads "newLikedMeWithoutMatched". As a data class
 * with var fields, equals and hashCode change whenever a field is set.
 */
data class BadgeEntity(
    @SerializedName("accessedMyPriAlbum")
    var accessedMyPriAlbum:Int = 0,
    @SerializedName("accessedPriAlbum")
    var accessedPriAlbum:Int = 0,
    @SerializedName("likedMe")
    var likedMe:Int = 0,
    @SerializedName("matched")
    var matched:Int = 0,
    @SerializedName("newAccessedPriAlbum")
    var newAccessedPriAlbum:Int = 0,
    @SerializedName("newLikedMe")
    var newLikedMe:Int = 0,
    @SerializedName("newMatched")
    var newMatched:Int = 0,
    @SerializedName("newRequestedPhoto")
    var newRequestedPhoto:Int = 0,
    @SerializedName("newRequestedPriAlbum")
    var newRequestedPriAlbum:Int = 0,
    @SerializedName("newVisitedMe")
    var newVisitedMe:Int = 0,
    @SerializedName("newWinkedMe")
    var newWinkedMe:Int = 0,
    @SerializedName("requestedPriAlbum")
    var requestedPriAlbum:Int = 0,
    @SerializedName("visitedMe")
    var visitedMe:Int = 0,
    @SerializedName("newMessage")
    var newMessage:Int = 0,
    @SerializedName("winkedMe")
    var winkedMe:Int = 0,

    // 通讯录相关

    // 我喜欢的
    @SerializedName("iLikedCntWithoutMatched")
    var iLikedCntWithoutMatched : Int = 0,
    // 喜欢我的
    @SerializedName("newLikedMeWithoutMatched")
    var likedMeWithoutMatched : Int = 0,
    // 互相喜欢 新恋人
    @SerializedName("newMatchedWithoutChatted")
    var matchedWithoutChatted : Int = 0,
    // 互相喜欢 恋人数
    @SerializedName("MatchedWithoutChattedTotal")
    var MatchedWithoutChattedTotal : Int = 0,
    // 未读
    var unReadCount : Int = 0,

    // 最近访问
    // 匿名访问 new Access Count
    @SerializedName("newAnonymousAccessCount")
    var newAnonymousAccessCount : Int = 0,
    // 匿名访问 new Request Count
    @SerializedName("newAnonymousRequestCount")
    var newAnonymousRequestCount : Int = 0,
    // (request) view profile
    @SerializedName("newRequestViewProfile")
    var newRequestViewProfile : Int = 0,
    // (accept)view profile
    @SerializedName("newAcceptViewProfile")
    var newAcceptViewProfile : Int = 0,

    // 推送相关
    // 秘密
    @SerializedName("newBlogCount")
    var newBlogCount : Int = 0,
    // 漂流瓶
    @SerializedName("newDriftCount")
    var newDriftCount : Int = 0,
    // like or heart
    @SerializedName("newPhotoLikeCount")
    var newPhotoLikeCount : Int = 0,

    // 新版本聊天
    // 系统 同步消息
    @SerializedName("newTopicNotification")
    var newTopicNotification : Int = 0,
    // 兴趣相关
    // group 公告
    @SerializedName("hasNewMsgInCommonGrp")
    var hasNewMsgInCommonGrp : Int = 0,
    // 话题 交流
    @SerializedName("hasNewMsgInTopicGrp")
    var hasNewMsgInTopicGrp : Int = 0,

    var newInJoinedTopicGrp : Int = 0,
    var newInMyTopicGrp : Int = 0,

    // 新版本兴趣
    @SerializedName("newFunEventComment")
    var newFunEventComment : Int = 0,
    @SerializedName("newFunEventCommentReplied")
    var newFunEventCommentReplied : Int = 0,

    var newMsgGroups : MutableList<String> = mutableListOf(),

    var observeType: String = "",
) : Serializable
