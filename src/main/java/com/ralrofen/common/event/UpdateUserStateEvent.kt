package com.ralrofen.common.event

/**
 * What changed about the user [userId]: blocked, wink, like, hidden from search, hidden, matched.
 * A value of -1 means that state did not change.
 */
class UpdateUserStateEvent(
    var userId: String,
    var isBlocked: Int = -1,
    var canWink: Int = -1,
    var isLiked: Int = -1,
    var isHideFormSearch: Int = -1,
    var isHidden: Int = -1,
    var isMatched: Int = -1,
    var removeMatch: Int = -1
)
