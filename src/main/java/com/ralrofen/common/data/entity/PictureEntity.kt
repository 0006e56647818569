/*
 * Picture record that Gson fills by JSON key and that also supports Java serialization.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Only photoId maps to a differently named key, photo_id.
 */
data class PictureEntity(
        @SerializedName("likeCnt")
        var likeCnt: Int = 0,
        @SerializedName("photo_id")
        var photoId: String = "",
        @SerializedName("src")
        var src: String = "",
        @SerializedName("voted")
        var voted: Int = 0
): Serializable
