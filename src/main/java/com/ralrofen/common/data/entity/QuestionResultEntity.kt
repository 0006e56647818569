/*
 * Carries a single score, which is 0.0 when none is given.
 */
package com.ralrofen.common.data.entity

data class QuestionResultEntity(
    val score: Double = 0.0,
)
