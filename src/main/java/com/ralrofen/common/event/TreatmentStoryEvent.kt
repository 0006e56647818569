/*
 * Carries a required story id with separate flags for comment add or delete, vote, unvote and
 * refresh. Nothing stops several flags being set at once. The voter and comment fields are
 * nullable and start unset.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.TreatmentStoryComment
import com.ralrofen.common.data.entity.Voter

class TreatmentStoryEvent(
    var storyId: String,//treat Story id
    var isAddComment: Boolean = false,
    var isDeleteComment: Boolean = false,
    var isVote: Boolean = false,
    var isUnVote: Boolean = false,
    var voter: Voter? = null,
    var isRefresh: Boolean = false,
    var commentId: String? = "",
    var storyComment: TreatmentStoryComment? = null
)
