/*
 * Holds a mutable publish status and cover; the extra constructor builds one from the status
 * alone.
 */
package com.ralrofen.common.data.entity

/**
 * 展示：0视频未发表时，1视频已发布，是否展示
 */
data class VideoStatus(
    var status: Int = 0,
    var cover: String = ""
) {
    constructor(status: Int = 0) : this(status, "")
}
