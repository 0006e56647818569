/*
 * Holds one comment's id and content, both defaulting to empty.
 */
package com.ralrofen.common.data.entity

/**
 * Data-class equality compares only commentId and content, not inherited state.
 */
data class MoreInfoComment(
    var commentId: String = "",
    var content: String = "",
) : BaseUserStatusEntity()
