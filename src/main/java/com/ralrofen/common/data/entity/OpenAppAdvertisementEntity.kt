package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * An advertisement shown when the app opens: an image (image_url, downloaded to fileprovider1) or
 * an animation (dynamic_json), shown while status is 1 until end_time (seconds), for countdown
 * seconds. type 1 opens an in-app page at uri, type 2 a web page, 0 nothing. The snake_case names
 * are the server's JSON keys.
 */
data class OpenAppAdvertisementEntity(
    var id: String = "",
    var type: Int = 0,
    var uri: String = "",
    var content: String = "",
    var image_url: String = "",
    var dynamic_json: String = "",
    var fileprovider1: String = "",
    var status: Int = 0,
    var end_time: Long = 0,
    var show_once: Int = 0,
    var can_skip: Int = 0,
    var countdown: Int = 0
) : Serializable
