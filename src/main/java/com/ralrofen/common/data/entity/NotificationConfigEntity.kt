package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * Which push notification groups are on (1) or off (0).
 */
data class NotificationConfigEntity(
    var message: Int = 0,
    var activity: Int = 0,
    var connection: Int = 0
) : Serializable
