/*
 * Holds a user profile read by Gson, where "avatarUrl" is also accepted for avatar, and decides
 * whether the logged-in user from UserManager may see it. isHideProfile joins the hidden mode,
 * gender rules, like status, gold status and disability overlap, then exempts the viewer's own
 * profile.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.UserManager
import java.io.Serializable

data class ProfileEntity(
    var isOpenProfile: Int = 0,
    @SerializedName(value = "avatar", alternate = ["avatarUrl"])
    var avatar: String = "",
    //1 隐藏  3 仅对喜欢我的人显示  4 仅对喜欢我的人或会员显示  5 仅显示同残障
    @SerializedName("hidden")
    var hidden: Int = 0,
    //0-不隐藏性别，50、60 按 isHideBiMerge 规则隐藏
    @SerializedName("hiddenGender")
    var hiddenGender: Int = 0,
    @SerializedName(value = "likedMe")
    var likedMe: Int = 0,
    @SerializedName(value = "userId")
    var userId: String = "-1",
    var username: String = "",
    @SerializedName(value = "disability")
    var disability: Long = 0,
    @SerializedName(value = "location")
    var location: LocationEntity = LocationEntity(),
    @SerializedName(value = "gender")
    var gender: Long? = 0,
    @SerializedName(value = "age")
    var age: Int = 0
) : Serializable {

    fun isHideProfile(): Boolean {
        // Any one rule hides the profile: hidden 1, a nonzero hiddenGender equal to the viewer's
        // gender, mode 3 unliked, mode 4 unliked by a non-gold viewer, mode 5 with no shared
        // disability, or the 50/60 rule. With no user, disability falls back to 0, so mode 5
        // hides.
        return (1 == hidden || ((0 != hiddenGender && UserManager.getInstance().getUser()?.gender == hiddenGender) || (isShowLikeOnly() && likedMe != 1) || ((isShowLikeAndPremium() && likedMe != 1 && UserManager.getInstance()
            .getUser()?.isGold() != true) || ((isShowSameSTD() && !isHideSameSTD(UserManager.getInstance().getUser()?.disability ?: 0)) || isHideBiMerge())))) && !isSelf()
    }

    fun isHideBiMerge(): Boolean {
        // Code 50 hides from viewer genders 2, 1024 and 2048, and 60 also adds 4096. With no
        // logged-in user, both checks are false.
        return (hiddenGender == 50 && (UserManager.getInstance().getUser()?.gender == 2
                || UserManager.getInstance().getUser()?.gender == 1024
                || UserManager.getInstance().getUser()?.gender == 2048)) ||
                (hiddenGender == 60 && (UserManager.getInstance().getUser()?.gender == 2
                        || UserManager.getInstance().getUser()?.gender == 1024
                        || UserManager.getInstance().getUser()?.gender == 2048
                        || UserManager.getInstance().getUser()?.gender == 4096))
    }

    fun isSelf(): Boolean {
        // With no user, null never equals the non-null userId, so this is false.
        return UserManager.getInstance().getUser()?.userId == userId
    }

    private fun isHideSameSTD(otherDisability: Long): Boolean {
        // Gets the keys for this profile's disability sum and reports any bit shared with the
        // viewer's value, e.g. keys [2, 8] and viewer 8 gives true.
        val typeList = TypeConfig.getInstance().typeDisability.getKeyListByKeySum(disability)
        return typeList.any { (it.toLong() and otherDisability) > 0 }
    }

    fun isShowLikeOnly(): Boolean {
        return 3 == hidden
    }

    fun isShowLikeAndPremium(): Boolean {
        return 4 == hidden
    }

    fun isShowSameSTD(): Boolean {
        return 5 == hidden
    }
}
