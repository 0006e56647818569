/*
 * Carries a chat background entity and an isOldBackground flag that defaults to false.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.ChatBackgroundListEntity

data class SetChatBackgroundEvent(
    var themeData: ChatBackgroundListEntity,
    var isOldBackground: Boolean = false
)
