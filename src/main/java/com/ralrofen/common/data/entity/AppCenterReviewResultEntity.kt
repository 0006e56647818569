/*
 * Carries a single reviewId string, which the data class uses for equality.
 */
package com.ralrofen.common.data.entity

data class AppCenterReviewResultEntity(
    var reviewId: String
)
