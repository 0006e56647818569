/*
 * Holds one mutable room id, empty by default, which data class equality compares.
 */
package com.ralrofen.common.event

data class TopicRoomQuitEvent(
    var roomId: String = ""
)
