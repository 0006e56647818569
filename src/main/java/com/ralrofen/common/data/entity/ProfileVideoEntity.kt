/*
 * Holds one profile video's attachment, cover, like counts and status as a serializable value, and
 * builds a duration label from duration.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class ProfileVideoEntity(
    var attachId: String = "",
    var coverUrl: String = "",
    var created: Int = 0,
    var descr: String = "",
    var iLiked: Int = 0,
    var likedCnt: Int = 0,
    var status: Int = 0,
    var url: String = "",
    var id: String = "",
    var duration: Int = 0,
): Serializable {
    fun isShowDuration() = duration > 2

    fun getReformatDuration(): String {
        if (duration <= 0) return ""
        // Splits duration into duration/60 and duration%60, zero-padding each part below 10, so
        // 125 gives "02:05".
        return "${if (duration/60 < 10) "0${duration/60}" else "${duration/60}"}:" +
                "${if (duration %60 < 10) "0${duration %60}" else "${duration %60}"}"
    }
}
