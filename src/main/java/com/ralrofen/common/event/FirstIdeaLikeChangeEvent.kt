/*
 * Data class carrying a user id and an integer liked value, both read-only.
 */
package com.ralrofen.common.event

data class FirstIdeaLikeChangeEvent(val userId: String, val liked: Int)
