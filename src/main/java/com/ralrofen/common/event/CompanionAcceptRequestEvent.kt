/*
 * Wraps one mutable attend entity; data-class equality delegates to that entity's equals.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.CompanionAttendEntity

data class CompanionAcceptRequestEvent(
    var companionAttendEntity: CompanionAttendEntity
)
