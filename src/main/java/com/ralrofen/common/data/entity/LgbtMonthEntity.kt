/*
 * Holds start and end times plus badge values, each nullable, as a Serializable value.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class LgbtMonthEntity(var endTime: Int?, var gotPrideBadge: Int?, var lastPrideBadgePopupTime: Int?, var startTime: Int?) :
    Serializable
