/*
 * Holds a chat room invite; Gson fills winkChatRoomId from the JSON key roomId.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

data class ChatRoomInviteWinkEntity(
    @SerializedName("roomId") var winkChatRoomId: String = "",
    var roomName: String = "",
    var roomType: String = ""
)
