package com.ralrofen.message.entity

/**
 * canSee is var so its value can be updated in place, while uid stays fixed.
 */
data class MessageCanSeeWhoPhotos(
    val uid: String = "", //用户uid
    var canSee: Int = 0, //是否能看到 1是 0否
)
