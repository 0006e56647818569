package com.ralrofen.profile

import com.ralrofen.common.data.entity.UserEntity

/**
 * What the profile page tells the activity that holds its header: the list's scroll, the dark or
 * light look of the top photo shown, and the user once loaded.
 */
interface ProfileTopViewCallback {
    fun onProfileContentScroll(dx: Int, dy: Int)
    fun onTopPhotoScroll(position: Int, isDark: Boolean)
    fun onNewRequestUser(user: UserEntity?)
}
