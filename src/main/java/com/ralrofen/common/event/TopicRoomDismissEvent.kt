/*
 * Carries a room id that defaults to empty, and equality compares only that id.
 */
package com.ralrofen.common.event

data class TopicRoomDismissEvent(var roomId: String = "")
