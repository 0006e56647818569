package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A reply to a blog comment.
 */
data class BlogReplyEntity(
    var commentId: String = "",
    var content: String = ""
) : Serializable
