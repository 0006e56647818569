/*
 * Carries a read-only companion id, an isAdd flag and a count, compared by reference.
 */
package com.ralrofen.common.event

class CompanionCommentEvent(val companionId: String, val isAdd: Boolean, val count: Int)
