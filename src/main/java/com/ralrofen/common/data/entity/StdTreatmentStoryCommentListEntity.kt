/*
 * Groups a comment count with a TreatmentStoryComment list; nothing ties the count to the list's
 * size.
 */
package com.ralrofen.common.data.entity

data class StdTreatmentStoryCommentListEntity(
    var commentCnt: Int,
    var list: List<TreatmentStoryComment>
)
