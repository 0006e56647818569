package com.ralrofen.message.msgenum

/**
 * Reaction ids, as the rows' icons read them (2 love, 3 kiss, 4 nice, 5 belittle); AGREE is shown as NICE.
 */
enum class MessageReactionTypeIdEnum(val value: Int) {
    LOVE(2),
    KISS(3),
    NICE(4),
    AGREE(1),
    BELITTLE(5)
}
