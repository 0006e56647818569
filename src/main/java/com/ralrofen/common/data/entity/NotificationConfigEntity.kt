package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * Which push notifications are on (1) or off (0): the three groups, then each kind. The names are
 * the server's JSON keys.
 */
data class NotificationConfigEntity(
    var message: Int = 0,
    var activity: Int = 0,
    var connection: Int = 0,
    var new_message: Int = 0,
    var new_match: Int = 0,
    var new_wink: Int = 0,
    var new_moment_like: Int = 0,
    var new_moment_comment: Int = 0,
    var new_blog_like: Int = 0,
    var new_blog_comment: Int = 0,
    var new_event_like: Int = 0,
    var new_event_comment: Int = 0,
    var new_photo_request: Int = 0,
    var new_private_photo_request: Int = 0,
    var new_view: Int = 0,
    var new_profile_like: Int = 0,
    var new_profile_comment: Int = 0,
    var new_share_private_photo_to_me: Int = 0,
    var new_team_channel_message: Int = 0,
    var drift: Int = 0
) : Serializable
