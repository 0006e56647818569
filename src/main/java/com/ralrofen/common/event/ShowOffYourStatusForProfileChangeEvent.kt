/*
 * Holds an attach id, a comment list and a comment count, each defaulting to empty or zero, so it
 * can be built with no arguments, and nothing here ties commentCnt to comments.size.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.ProfilePhotoCommentEntity

data class ShowOffYourStatusForProfileChangeEvent(
    var attachId: String = "",
    var comments: MutableList<ProfilePhotoCommentEntity> = mutableListOf(),
    var commentCnt: Int = 0
)
