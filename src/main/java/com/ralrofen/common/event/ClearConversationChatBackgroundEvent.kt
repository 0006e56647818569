/*
 * Mutable data class for a user id, a background type id and theme data.
 */
package com.ralrofen.common.event

import com.google.gson.annotations.SerializedName
import com.ralrofen.common.data.entity.ChatBackgroundListEntity

/**
 * Gson reads and writes typeId under the key type_id; constructor defaults are -1 and a new theme
 * entity.
 */
data class ClearConversationChatBackgroundEvent(var userId: String,
                                                @SerializedName("type_id")var typeId: Int = -1,
                                                var themeData: ChatBackgroundListEntity = ChatBackgroundListEntity())
