/*
 * Pairs a fixed score with a status flag that can be changed.
 */
package com.ralrofen.common.data.entity

data class QuizHistoryEntity(
    val score: Double,
    var status: Boolean
)
