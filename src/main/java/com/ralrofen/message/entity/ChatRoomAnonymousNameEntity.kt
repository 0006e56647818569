/*
 * Holds an anonymous display name and avatar, both empty strings by default.
 */
package com.ralrofen.message.entity

class ChatRoomAnonymousNameEntity(
    var anonymousName: String = "",
    var anonymousAvatar: String = "",
)
