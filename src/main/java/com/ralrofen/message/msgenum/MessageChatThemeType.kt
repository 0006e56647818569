package com.ralrofen.message.msgenum

/**
 * Kind of a chat theme: one the server offers, one the user uploaded, or a bundled animation.
 */
enum class MessageChatThemeType(val value: Int) {
    SYSTEM(1),
    CUSTOM(2),
    LOTTIE(100)
}
