/*
 * Mutable Serializable holder for a reply's details, where each property starts as an empty string
 * rather than null.
 */
package com.ralrofen.message.entity

import java.io.Serializable

class MessageReplyCacheEntity : Serializable {
    var content: String = ""
    var messageId: String = ""
    var imageTypeUrl: String = ""
    var messageType: String = ""
    var voiceDuration: String = ""
}
