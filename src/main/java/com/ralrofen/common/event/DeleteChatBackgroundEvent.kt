package com.ralrofen.common.event

import com.ralrofen.common.data.entity.ChatBackgroundListEntity

/**
 * 删除自定义图片
 */
data class DeleteChatBackgroundEvent(
    var themeData: ChatBackgroundListEntity
)
