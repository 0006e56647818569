/*
 * Holds a list of chat user rows alongside an integer total.
 */
package com.ralrofen.message.entity

data class ChatListTotalEntity(
    var list: MutableList<ChatUsersListEntity> = mutableListOf(),
    var total: Int = 0,
)
