/*
 * Carries review summary numbers: average score, isReviewed value, review count and per-group
 * counts.
 */
package com.ralrofen.common.data.entity

data class AppCenterReviewCountInfoEntity(
    var avgScore: Double = 0.0,
    var isReviewed : Int = 0,
    var reviewCnt : Int = 0,
    var scoreGroupCnt : MutableList<Int> = mutableListOf()
)
