package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * The number of unread notifications.
 */
data class NotificationUnReadCountEntity(
    var total: Int = 0
) : Serializable
