/*
 * Describes one room topic with its counts, membership flags, pin time, member list and cover, all
 * defaulted so Gson can omit fields.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import com.ralrofen.common.R

import java.io.Serializable

data class ChatRoomTopicListEntity(
    var title: String = "",
    var coverUrl: String = "",
    var coverId: String = "",
    var description: String = "",
    var ownerId: String = "",
    var roomId: String = "",
    var total: Int = 0,
    var totalJoined: Int = 0,
    var total_message: Int = 0,
    @SerializedName("order_value") var orderValue: Int = 0,
    var merbership: Int = 0,
    var joined: Boolean = false,
    var addToTopAt: Long = 0,
    var hasNew: Int = 0,
    var userList: List<UserEntity> = emptyList(),
    var coverResource: Int = R.drawable.icon_topic_cover_1
) : Serializable
