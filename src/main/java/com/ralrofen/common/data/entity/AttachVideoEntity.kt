package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A video of an attachment, or its cover image.
 */
data class AttachVideoEntity(var url: String = "", var type: Int = 0) : Serializable
