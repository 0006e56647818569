/*
 * Describes one attendee with block flags, location, profile and nested hiding settings, and
 * derives whether their profile should be hidden. Both hiding checks read the logged-in user's
 * gender from UserManager, so the result can change when that user changes.
 */
package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import java.io.Serializable

data class CompanionAttendEntity(
    val blockedMe: Int = 0,
    var blocked: Int = 0,
    val disability: String = "",
    val is_host: Int = 0,
    val more: CompanionAttendMoreEntity = CompanionAttendMoreEntity(),
    val location: LocationEntity = LocationEntity(),
    val profile: ListUserEntity = ListUserEntity(),
    val joinType: Int = 0
) : Serializable {

    /**
     * Only profile statuses 0 and 1 stay visible when no hiding rule matches; any other status
     * hides the profile, even for the user's own profile.
     */
    val statusNumber = listOf(0, 1)

    val isBlocked: Boolean
        get() = 1 == blocked

    val isBlockedMe: Boolean
        get() = 1 == blockedMe

    /** 是否隐藏用户信息 */
    val isHideProfile: Boolean
        get() {
            return if ((1 == more.hidden || (more.hiddenGender != 0 && UserManager.getInstance().user?.gender == more.hiddenGender) || (blocked == 1 || blockedMe == 1)) && !profile.isSelf()) {
                true
            } else if (statusNumber.contains(profile.status)) {
                false
            } else true
        }

    /** 是否隐藏用户信息 */
    val isHideProfileInCompanion: Boolean
        get() {
            // Same decision as isHideProfile, but the block flags come from the nested profile
            // instead of this entity's own fields.
            return if ((1 == more.hidden || (more.hiddenGender != 0 && UserManager.getInstance().user?.gender == more.hiddenGender) || (profile.blocked == 1 || profile.blockedMe == 1)) && !profile.isSelf()) {
                true
            } else if (statusNumber.contains(profile.status)) {
                false
            } else true
        }
}
