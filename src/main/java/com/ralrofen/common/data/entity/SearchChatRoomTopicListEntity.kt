/*
 * Serializable chat room topic search result with a total count.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * Defaults give zero total and an empty list.
 */
data class SearchChatRoomTopicListEntity(var total: Int = 0, var list: MutableList<ChatRoomTopicListEntity> = mutableListOf()) :
    Serializable
