/*
 * Holds a topic's title, description, cover and ids; every field defaults to empty or zero.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class ChatRoomTopicCreateEntity(
    var description: String = "",
    var title: String = "",
    var userId: String = "",
    var roomId: String = "",
    var status: Int = 0,
    var coverUrl: String = "",
    var coverId: String = ""
) : Serializable
