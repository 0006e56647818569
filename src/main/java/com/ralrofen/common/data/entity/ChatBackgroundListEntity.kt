/*
 * Describes one chat background item with attach and background ids, status, URL and an integer
 * type.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

/**
 * lottieJsonPath has no SerializedName annotation, unlike every other field; all fields default to
 * empty or zero.
 */
data class ChatBackgroundListEntity(
    @SerializedName("attachId")
    var attachId: String = "",
    @SerializedName("backgroundId")
    var backgroundId: String = "",
    @SerializedName("status")
    var status: String = "",
    @SerializedName("url")
    var url: String = "",
    @SerializedName("type")
    var type: Int = 0,
    var lottieJsonPath: String = ""
)
