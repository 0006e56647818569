/*
 * Serializable comment record whose fields are all nullable Strings defaulting to null, so callers
 * must handle missing values; as a data class it compares by value and supports copy.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class ValuableIdeaCommentEntity(var avatar: String? = null,
                                     var avatarThumb: String? = null,
                                     var commentId: String? = null,
                                     var content: String? = null,
                                     var created: String? = null,
                                     var userId: String? = null,
                                     var username: String? = null) : Serializable
