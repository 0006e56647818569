/*
 * Event pairing a timeline entity with an integer action and optional comment ids.
 */
package com.ralrofen.moment.event

import com.ralrofen.common.data.entity.TimeLineEntity

data class MomentStateEvent(
    val timeLineEntity: TimeLineEntity,
    val action: Int,
    val deleteCommentIds: List<String> = emptyList(),
)
