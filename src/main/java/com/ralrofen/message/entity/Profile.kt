/*
 * Mutable, Java-serializable user profile that Gson maps from JSON, with defaults for every field.
 */
package com.ralrofen.message.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Because every parameter has a default, Kotlin generates a no-arg constructor, so Gson leaves
 * absent keys at these defaults. The alternate names let avatar and thumbUrl be read from either
 * of two JSON keys, while writing uses the primary name.
 */
data class Profile(
    var about: String = "",
    var userId: String = "",
    var username: String = "",
    var age: Int = 0,
    var gender: Int = 0,
    var membership: Int = 0,
    var online: Int = 0,
    @SerializedName(value = "avatarUrl", alternate = ["avatar"])
    var avatar: String = "",
    var avatarId: String = "",
    var avatarPending: String = "",
    @SerializedName(value = "avatarThumb", alternate = ["thumbUrl"])
    var thumbUrl: String = "",
    var hidden: String = "",
    var likedMe: Int = 0,
    var hiddenGender: Int = -1, //隐藏自己的性别
    var disability: Long = 0, //用来获取禁用的功能

    var status: Int = 0,
    var blockedMe: String = "",
    var isAIAccount: String = "",
    var isOnline: String = "",
    var iCanSeePhoto: Int? = -1,
) : Serializable {
    companion object {
        /**
         * A fixed serialVersionUID keeps Java-serialized instances readable after compatible field
         * changes.
         */
        private const val serialVersionUID = 4003468030927589562L
    }

}
