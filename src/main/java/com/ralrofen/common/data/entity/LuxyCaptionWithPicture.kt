package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A luxury photo (path and size) with its tags, and whether it is the user's own.
 */
data class LuxyCaptionWithPicture(
    var path: String = "",
    var width: Int = 0,
    var height: Int = 0,
    var data: MutableList<LuxyCaption> = mutableListOf(),
    var isFromMe: Boolean = false
) : Serializable
