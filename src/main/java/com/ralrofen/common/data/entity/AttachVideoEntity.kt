package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A video of an attachment, or its cover image.
 */
data class AttachVideoEntity(var url: String = "", var type: Int = 0, var duration: Long = 0) : Serializable {
    /** A video of at least one second (duration in ms) shows its length. */
    val isShowDuration: Boolean get() = duration >= 1000

    /** The length as "mm:ss", e.g. 125000 ms gives "02:05". */
    fun getReformatDuration(): String = (duration / 1000).let { "%02d:%02d".format(it / 60, it % 60) }
}
