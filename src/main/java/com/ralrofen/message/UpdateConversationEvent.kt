package com.ralrofen.message

/**
 * 聊天用户数据更新事件
 * @param userId String?
 */
data class UpdateConversationEvent(
    var userId:String?
)
