/*
 * Carries a message_id and a local_id, with type defaulting to view_detected_img.
 */
package com.ralrofen.message.entity

data class MessageViewDetectedImg(
    var message_id: String = "",
    var local_id :String = "0",
    val type: String = "view_detected_img"
)
