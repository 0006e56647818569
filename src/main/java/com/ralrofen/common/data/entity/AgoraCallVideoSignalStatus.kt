/*
 * Call signal data mapped by Gson: snake_case JSON keys fill the sender, receiver and local id
 * fields, the other fields keep their own names, and platform defaults to Android.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

data class AgoraCallVideoSignalStatus(
    @SerializedName("from_name")
    var fromName: String = "",
    @SerializedName("from_avatar")
    var fromAvatar: String = "",
    @SerializedName("from_uid")
    var fromUid: String = "",
    @SerializedName("to_uid")
    var toUid: String = "",
    @SerializedName("local_id")
    var localId: String = "",
    var roomId: String = "",
    var duration: Int = 0,
    var platform: String = "Android",
    var time: Long = 0
)
