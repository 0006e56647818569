/*
 * Mutable review data; every parameter has a default, which enables a no-argument constructor.
 */
package com.ralrofen.common.event

data class ChangeAppReviewEvent(
        var oldScore: Float = 0f, var newScore: Float = 0f,
        var content: String = "", var reviewId: String = "0", var appCenterItemId: Int = 0
)
