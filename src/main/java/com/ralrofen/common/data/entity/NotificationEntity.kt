package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A notification of the notification list.
 */
data class NotificationEntity(
    var id: String = "",
    var content: String = ""
) : Serializable
