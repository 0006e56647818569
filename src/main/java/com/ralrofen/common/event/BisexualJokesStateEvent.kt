/*
 * Mutable data class pairing a user id with a nullable comment entity, an Int liked value and a
 * delete flag.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.TimeLineCommentEntity

/**
 * deleteComment defaults to false, so callers may leave it out.
 */
data class BisexualJokesStateEvent(var userId: String,
                                   var comment: TimeLineCommentEntity?,
                                   var liked: Int,
                                   var deleteComment: Boolean = false)
