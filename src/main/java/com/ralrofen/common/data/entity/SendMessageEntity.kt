package com.ralrofen.common.data.entity

import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import com.ralrofen.libs.utils.json.JsonUtil

data class SendMessageEntity(
     var type: String = "",
     var to: String = "",
     var reply_to: String = "",
     var reply_content: String = "",
     var reply_to_uname: String = "",
     var message: String = "",
     @SerializedName("type_id")
     var typeId: Int = 1,
     @SerializedName(value = "attach_id", alternate = ["attachId"])
     var attachId: String = "",
     var url: String = "",
     var localPhotoPath: String = "", //本地照片路径
     @SerializedName("local_id")
     var localId: String = "",
     @SerializedName("room_id")
     var roomId: String = "",
     @SerializedName("group_id")
     var imGroupId: String = "",
     @SerializedName("group_type")
     var groupType: String = "common",
     @SerializedName(value = "x_info", alternate = ["xInfo"])
     var x_info: String = "",
     var duration: Int = 0,
     var chatroom_status: Int = 0,
     var message_id: String = "",
     var user_id: String? = "",
     var check_uid: String = "",
     var send_detected: Int = 0,
     var detect_id: String = "",
     var is_detected: Int = 0,
     var reply_type: Int = 0,
     val resend: Int = 0,
     @SerializedName("anonymous_name")
     val sendUserAnonymousName: String = "",
     @SerializedName("reply_to_anonymous_name")
     val replyToAnonymousName: String = "",
     val width: Int? = null,
     val height: Int? = null,
) {
    /**
     * Builds a message from only a type and group id, marking it with resend 1; all other fields
     * keep their defaults.
     */
    constructor(type: String, group_id: String) : this(
        type = type,
        imGroupId = group_id,
        resend = 1
    )

    // An empty x_info yields a status of -1; otherwise x_info is parsed as JSON
    fun xInfoLocalStatus(): VideoStatus {
        // TextUtils.isEmpty covers both null and zero length, so the parser never receives empty
        // text.
        if (TextUtils.isEmpty(x_info)) return VideoStatus(-1)
        return JsonUtil.fromJson(x_info, VideoStatus::class.java)
    }
}
