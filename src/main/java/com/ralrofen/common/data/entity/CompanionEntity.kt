/*
 * Holds one companion post as received from the server, plus helpers that decide how it relates to
 * the signed-in user held by UserManager. needHidden combines the owner's hide modes with the
 * blocked-me flag, but never hides the user's own entry. The time checks compare the current epoch
 * seconds with departureTime and expectedTime.
 */
package com.ralrofen.common.data.entity

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.UserManager
import java.io.Serializable

data class CompanionEntity(
    var status: Int = 0,
    var age: Int = 0,
    var avatar: String = "",
    var avatarThumb: String = "",
    var blocked: Int = 0,
    var blockedMe: Int = 0,
    var category: String = "",
    var disability: Long = 0,
    var likedMe: Int = 0,
    var commonSwitch: String = "",
    var companionId: String = "",
    var created: String = "",
    var describe: String = "",
    var departureTime: Long = 0,
    var destination: LocationEntity? = null,
    var expectedTime: Long = 0,
    var gender: Int = 0,
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
    var isAsked: Int = 0,
    var isOld: Int = 0,
    var liked: Int = 0,
    var likedCnt: Int = 0,
    var location: LocationEntity? = null,
    var notice: Int = 0,
    var photoCnt: Int = 0,
    var type: Int = 0,
    var userId: String = "",
    var verified: String = "",
    var verifiedIncome: String = "",
    var title: String = "",
    var username: String = "",

    var detailLocation: String? = null,

    var attachments: MutableList<PhotoEntity>? = null,
    var likers: List<ListUserEntity>? = null,

    var commentsCnt: Int = 0,
    var isReHost: Int = 0,
    var inviteType: Int = 0,
    var otherEventDesc: String? = "",
    var backGroundKey: String? = "",
    var backGroundUrl: String? = "",
    var timezoneAbbr: String = "",
    var attendeesNum: Int = 0,
    var attendees: MutableList<CompanionAttendEntity>? = ArrayList(),
    var buttonStatus: Int = 0,
    var anyoneCanAttend: Int = 1,

    var updatedTime: Long = 0,
) : Serializable {

    // Declared in the body, so it is left out of the data class's equals, hashCode, copy and
    // toString.
    var attachScrollPosition = 0

    // Being blocked by the owner hides the entry the same way the privacy modes do, unless the
    // entry is the user's own.
    fun needHidden(): Boolean {
        return (isHideProfile() || isBlockedMe()) && !isSelf()
    }

    // Whether the owner's visibility settings hide this entry from the current user
    private fun isHideProfile(): Boolean {
        // A hiddenGender of 0 disables the gender filter. For example, with hidden = 4, likedMe =
        // 0 and a viewer who is not gold, the entry is hidden.
        return 1 == hidden || (0 != hiddenGender && UserManager.instance.user?.gender == hiddenGender) || (isShowLikeOnly() && 1 != likedMe)  || (isShowLikeAndPremium() && 1 != likedMe && UserManager.instance.user?.isGold != true) || (isShowSameSTD() && !isHideSameSTD(UserManager.instance.user?.disability ?: 0))
    }
   private  fun isShowLikeOnly(): Boolean {
        return 3 == hidden
    }
   private  fun isShowLikeAndPremium(): Boolean {
        return 4 == hidden
    }
    private fun isShowSameSTD():Boolean{
        return 5 == hidden
    }

    // Returns true when any key in this entry's disability sum shares a bit with the viewer's
    // value. A viewer value of 0 never matches, so hidden mode 5 always hides from that viewer.
    private  fun isHideSameSTD(otherDisability:Long):Boolean{
        TypeConfig.instance.typeDisability.getKeyListByKeySum(disability).forEach {
            if (it.toLong() and otherDisability > 0) return true
        }
        return false
    }
    fun isBlockedMe(): Boolean {
        return 1 == blockedMe
    }

    fun isBlocked(): Boolean {
        return 1 == blocked
    }

    fun isSelf(): Boolean {
        // With no signed-in user, null never equals userId, so the entry is not treated as self.
        return UserManager.instance.user?.userId == userId
    }

    fun isExpired(): Boolean{
        // The comparison is strict, so the exact second of expectedTime still counts as not
        // expired.
        return System.currentTimeMillis() / 1000 > expectedTime
    }

    fun isStart(): Boolean{
        return System.currentTimeMillis() / 1000 > departureTime
    }
}
