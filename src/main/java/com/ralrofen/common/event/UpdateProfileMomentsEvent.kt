package com.ralrofen.common.event

/**
 * The number of the user's moments is now [count].
 */
class UpdateProfileMomentsEvent(var count: Int = 0)
