package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A tag that can be put on a caption or profile.
 */
data class TagEntity(
    var id: String = "",
    var descr: String = ""
) : Serializable {
    /** Where the tag's chip starts in the moment text, and the tag's length. */
    var start: Int = 0
    var end: Int = 0
}
