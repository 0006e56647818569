package com.ralrofen.common.event

import com.ralrofen.common.data.entity.ChatBackgroundListEntity

/**
 * 自定义上传设置 应用到聊天背景
 */
data class CustomSetNewChatBackgroundEvent(
    var themeData: ChatBackgroundListEntity
)
