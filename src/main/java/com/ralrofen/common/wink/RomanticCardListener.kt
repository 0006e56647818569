package com.ralrofen.common.wink

/**
 * What a card style page tells the greeting card page: the edited text and the chosen photo.
 */
interface RomanticCardListener {
    fun onRomanticCardContentChanged(cardContent: String)

    fun romanticCardAttachID(attachId: String)
}
