/*
 * Needs a user id; comment id and state stay null unless given.
 */
package com.ralrofen.common.event

data class ProfileCommentEvent(val userId: String, var commentId: String? = null, var state: Int? = null)
