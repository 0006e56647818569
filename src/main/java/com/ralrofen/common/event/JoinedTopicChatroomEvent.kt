package com.ralrofen.common.event

/**
 * Asks the topic chat room list to show the tab at [index].
 */
class JoinedTopicChatroomEvent(var index: Int)
