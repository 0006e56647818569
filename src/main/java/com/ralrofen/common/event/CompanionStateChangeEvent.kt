/*
 * Carries a companion id, a button state that defaults to -1, and an optional attend entity.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.CompanionAttendEntity

data class CompanionStateChangeEvent(
    var companionId: String,
    var buttonState: Int = -1,
    var attendEntity: CompanionAttendEntity? = null,
)
