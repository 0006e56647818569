/*
 * Has the same single roomId shape as TopicRoomDismissEvent, but it is a distinct type.
 */
package com.ralrofen.common.event

data class TopicRoomJoinEvent(var roomId: String = "")
