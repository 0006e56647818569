package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A tag that can be put on a caption or profile.
 */
data class TagEntity(
    var id: String = "",
    var descr: String = ""
) : Serializable
