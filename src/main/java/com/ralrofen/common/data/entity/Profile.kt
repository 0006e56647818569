/*
 * Decides whether this serializable user profile should be hidden from the signed-in user held by
 * UserManager. needHidden combines the hidden mode, the gender filter and the disability-sharing
 * rule, and exempts the viewer's own profile.
 */
package com.ralrofen.common.data.entity

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.UserManager
import java.io.Serializable

data class Profile(
    val about: String,
    val age: Int,
    val avatar: String,
    val avatarHeight: String,
    val avatarThumb: String,
    val avatarWidth: String,
    val cropInfo: Any,
    val disability: Long,
    val ethnicity: String,
    val friendlyJokes: String,
    val gender: Int,
    val hasApprovedIdea: String,
    val hidden: Int,
    val hiddenGender: Int,
    val hiddenOnline: Int,
    val historyId: String,
    val lastActiveTime: String,
    val location: Location,
    val member: String,
    val online: String,
    val status: String,
    val userId: String,
    val username: String,
    val verified: String,
    val verifiedIncome: String,
    val verifiedIncomeType: String
) : Serializable {

    private val isHideProfile: Boolean
        get() {
            // With no signed-in user the gender rule cannot match and the disability check gets 0,
            // so a mode 5 profile stays hidden.
            return 1 == hidden ||
                    (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender) //性别控制
                    || (isShowSameSTD && !isHideSameSTD(UserManager.getInstance().user?.disability ?: 0L))  //仅显示相同STD者可见
        }

    /**
     * 仅仅我喜欢了对方，隐藏
     */
    private val isShowLikeOnly: Boolean
        get() = 3 == hidden

    /**
     * 仅仅喜欢并且该用户为付费用户才是开启状态
     */
    private val isShowLikeAndPremium: Boolean
        get() = 4 == hidden

    /**
     * 仅显示相同 STD 者 可见
     */
    private val isShowSameSTD: Boolean
        get() = 5 == hidden

    /**
     * Returns true when any key from this profile's disability shares a bit with the viewer's,
     * e.g. keys 1 and 4 against 4 gives 4, so the profile shows.
     */
    private fun isHideSameSTD(otherDisability: Long): Boolean {
        TypeConfig.getInstance().typeDisability.getKeyListByKeySum(disability).forEach {
            if (it and otherDisability > 0) return true
        }
        return false
    }

    val isSelf: Boolean
        get() = UserManager.getInstance().user?.userId == userId

    /**
     * No hide rule applies to the viewer's own profile.
     */
    fun needHidden(): Boolean {
        return isHideProfile && !isSelf
    }

}
