/*
 * Holds one media attachment that Gson fills from JSON and that is kept Serializable. It also
 * derives display text from its duration, formatted as minutes and seconds.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AttachmentEntity(
    @SerializedName("id") var id: String = "",
    @SerializedName("url") var url: String = "",
    var duration: Int = 0,
    var cover: AttachVideoEntity? = null,
    var video: AttachVideoEntity? = null,
    @SerializedName("cropInfo") var cropInfo: CropInfoEntity? = CropInfoEntity(),
    @SerializedName("hashtags") var hashtags: MutableList<LuxyCaption>? = mutableListOf(),
    @SerializedName("width") var width: Int = 0,
    @SerializedName("height") var height: Int = 0,
    var type: Int = 0,
    var status: Int = 0
) : Serializable {

    val reformatDuration: String
        get() {
            if (duration <= 0) return ""
            // Splits duration into zero-padded minutes and seconds, so 125 gives "02:05"; minutes
            // are not capped at 59, so 3725 gives "62:05".
            val min = if (duration / 60 < 10) "0${duration / 60}" else "${duration / 60}"
            val sec = if (duration % 60 < 10) "0${duration % 60}" else "${duration % 60}"
            return "$min:$sec"
        }

    /**
     * True only for durations of 3 or more, so 0, 1 and 2 show nothing.
     */
    val isShowDuration: Boolean
        get() = duration > 2

    companion object {
        private const val serialVersionUID = 1003468030927589567L
    }
}
