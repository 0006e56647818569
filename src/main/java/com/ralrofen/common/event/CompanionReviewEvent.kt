/*
 * Data class with one read-only companion id that has a default, so callers may omit it.
 */
package com.ralrofen.common.event

data class CompanionReviewEvent(
    val companionId: String = ""
)
