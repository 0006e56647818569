package com.ralrofen.message.entity

/**
 * 一对一已读发送
 */
data class MessageReportRead(
    val type: String = "report", //固定report
    var to: String = "", //对方id
)
