/*
 * Holds an age range value and its count, both defaulting to zero.
 */
package com.ralrofen.common.data.entity

data class FirstDateAgeRangeEntity(
    var ageCnt: Int = 0,
    var ageRange: Int = 0
)
