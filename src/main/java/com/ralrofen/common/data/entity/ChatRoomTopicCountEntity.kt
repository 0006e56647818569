/*
 * Carries a single integer result, ret, defaulting to zero when absent.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class ChatRoomTopicCountEntity(var ret: Int = 0) : Serializable
