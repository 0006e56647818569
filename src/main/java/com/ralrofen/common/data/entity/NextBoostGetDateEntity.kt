/*
 * Holds a day count and a planned date, both defaulting to zero.
 */
package com.ralrofen.common.data.entity

data class NextBoostGetDateEntity(
    var nextDays: Long = 0L,
    var planDate: String = "0"
)
