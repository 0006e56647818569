package com.ralrofen.common.data

/**
 * Status of a video call message, sent as its value.
 */
enum class MessageVideoStatusEnum(val value: Int) {
    CONNECT(1),
    TERMINATE(2),
    SPONSOR_CANCEL(3),
    REJECT(4),
    TIMEOUT(5),
    LINE_BUSY(6)
}
