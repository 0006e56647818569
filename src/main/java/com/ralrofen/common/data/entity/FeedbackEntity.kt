/*
 * Pairs a feedback id string with a boolean ret flag.
 */
package com.ralrofen.common.data.entity

data class FeedbackEntity(
    val feedbackId : String,
    val ret : Boolean
)
