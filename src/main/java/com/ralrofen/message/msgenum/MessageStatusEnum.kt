package com.ralrofen.message.msgenum

/**
 * Delivery state of a sent message; 0 is what the server gives a delivered one.
 */
enum class MessageStatusEnum(val value: Int) {
    SEND_SUCCESS(0),
    SENDING(1),
    SEND_FAILED(2),
    READ(3),
    SENSITIVE_CONTENT(4)
}
