package com.ralrofen.message.msgenum

/**
 * 接收到聊天室消息 个人相关的推送消息
 */
class ReceiveChatRoomMsgEvent(var roomGroupType:String)
