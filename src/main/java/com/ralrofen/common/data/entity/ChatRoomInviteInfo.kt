/*
 * Holds the id, name and topic fields of a chat room invite, each defaulting to an empty string.
 */
package com.ralrofen.common.data.entity

data class ChatRoomInviteInfo (
    var id : String = "",
    var name : String = "",
    var topic_description : String = "",
    var topic_owner_id : String = "",
    var topic_cover_id : String = ""
)
