package com.ralrofen.message.msgenum

/**
 * Type id of the message a reply quotes, for the quotes that show more than text.
 */
enum class ReplyInfoTypeEnum(val type: Int) {
    IMAGE(MessageTypeIdEnum.IMAGE.value),
    VOICE(MessageTypeIdEnum.VOICE.value)
}
