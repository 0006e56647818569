/*
 * Lists the string values that chat frames carry in their type field.
 */
package com.ralrofen.message.msgenum

/**
 * The "type" of a chat socket frame.
 */
enum class MessageTypeEnum(val value: String) {
    /**
     * Also a prefix: a room shows any frame whose type starts with say.
     */
    SAY("say"),
    SAY_TO_GROUP("say_to_group"),
    SAY_TO_ANONYMOUS_GROUP("say_to_anonymous_group"),
    RECALL("recall"),
    REACTION("reaction"),
    PING("ping"),
    PONG("pong"),
    ERROR("error"),
    GROUP_ERROR("group_error"),
    GROUP_CONNECTED("group_connected"),
    SET_GROUP_STATUS("set_group_status")
}
