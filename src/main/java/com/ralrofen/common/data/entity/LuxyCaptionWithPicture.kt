package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A luxury photo with its caption.
 */
data class LuxyCaptionWithPicture(
    var url: String = "",
    var caption: String = ""
) : Serializable
