package com.ralrofen.message.msgenum

/**
 * Reaction ids; AGREE is shown as NICE.
 */
enum class MessageReactionTypeIdEnum(val value: Int) {
    LOVE(1),
    KISS(2),
    NICE(3),
    AGREE(4),
    BELITTLE(5)
}
