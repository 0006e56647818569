package com.ralrofen.common.wink

/**
 * What the greeting card page tells the wink dialog.
 */
interface GreetingCardInterface {
    fun cancelSendGreetingCard()

    fun sendGreetingCardSuccess(attachID: String, cardId: String, message: String)
}
