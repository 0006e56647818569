/*
 * Immutable event carrying a single timeline entity, compared by that entity's equality.
 */
package com.ralrofen.moment.event

import com.ralrofen.common.data.entity.TimeLineEntity

data class MomentPollEvent(val timeLineEntity: TimeLineEntity)
