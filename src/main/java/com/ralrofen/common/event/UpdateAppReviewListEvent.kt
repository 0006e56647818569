/*
 * Holds average score, review count and item id, all zero by default.
 */
package com.ralrofen.common.event

data class UpdateAppReviewListEvent(var avgScore:Double = 0.0, var reviewCount:Int = 0, var appCenterItemId:Int = 0)
