package com.ralrofen.message.entity

/**
 * 群已读发送
 */
data class MessageGroupReportRead(
    val type: String = "report", //固定report
    var group_id: String = "", //群聊id
)
