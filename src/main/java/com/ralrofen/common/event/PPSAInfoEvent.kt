/*
 * Immutable data class of eight required fields, compared and copied by value.
 */
package com.ralrofen.common.event

/**
 * updated is typed Any, so its shape is unconstrained, unlike the other fields, which are all
 * String or Int.
 */
data class PPSAInfoEvent(
        val content: String,
        val created: String,
        val id: Int,
        val reason: String,
        val startTime: String,
        val topic: String,
        val updated: Any,
        val versionNo: String
)
