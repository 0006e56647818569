/*
 * Holds a review's score, text, review id and app center item id.
 */
package com.ralrofen.common.event

data class AddAppCenterReviewEvent(
    var score: Float = 0f,
    var content: String = "",
    var reviewId: String = "",
    var appCenterItemId: Int = 0,
)
