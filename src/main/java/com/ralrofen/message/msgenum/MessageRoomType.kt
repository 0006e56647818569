package com.ralrofen.message.msgenum

/**
 * The group_type of a chat room.
 */
enum class MessageRoomType(val value: String) {
    COMMON("common"),
    ANONYMOUS("anonymous"),
    TOPIC("topic"),
    MALE("male"),
    FEMALE("female"),
    MILLIONAIRES("millionaires")
}
