/*
 * Holds a reply's image details, mapping the JSON keys height, width and url to prefixed property
 * names.
 */
package com.ralrofen.message.entity

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ReplyImageInfo(
    @SerializedName("height")
    var replyImageHeight: Int = 0,
    @SerializedName("width")
    var replyImageWidth: Int = 0,
    @SerializedName("url")
    var replyImageUrl: String = "",
): Serializable
