/*
 * Holds another user's profile and status as parsed by Gson, and decides whether that profile must
 * be hidden from the signed-in viewer. needHidden joins the private visibility rules with the
 * blockedMe flag and never hides the viewer's own profile. Every rule reads the current user from
 * UserManager at call time, so the same entity can give different answers after a login change.
 * The disability value is split into TypeConfig keys, and each key is tested bitwise against the
 * viewer's disability.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.string

import java.io.Serializable

/**
 * age is a plain parameter so the property in the body can cap reads: a stored 120 is read back as
 * 99.
 */
open class BaseUserStatusEntity(
    age: Int = 0,
    @SerializedName("userId"  ) var userId  : String         = "",
    @SerializedName("username") var username: String         = "",
    @SerializedName("avatar"  ) var avatar  : String         = "",
    @SerializedName("member"  ) var member  : Int         = 0,
    @SerializedName("avatarThumb") var avatarThumb: String = "",
    @SerializedName("country" ) var country : String         = "",
    @SerializedName("state"   ) var state   : String         = "",
    @SerializedName("city"   ) var city   : String         = "",
    @SerializedName("gender"   ) var gender   : Int         = 0,
    @SerializedName("hidden"   ) var hidden   : Int = 0,//0——不隐藏，1——隐藏，3——只对我喜欢的可见，4——对我喜欢的或者Gold可见，5对相同残疾可见
    @SerializedName("hiddenGender") var hiddenGender: Int = 0,//	屏蔽哪个性别
    @SerializedName("likedMe"  ) var likedMe  : Int          = 0,
    @SerializedName("disability") var disability: Long = 0,
    @SerializedName("blockedMe") var blockedMe: Int = 0,
    @SerializedName("blocked") var blocked:Int=0,
    @SerializedName("location") var location: LocationEntity = LocationEntity(),
    @SerializedName("verified") var verified: Int = 0
): Serializable {

    // capped at 99
    @SerializedName("age")
    var age: Int = age
        get() = if (field > 99) 99 else field

    /**
     * With no signed-in user, the gender rule never matches, but mode 4 hides unless likedMe is 1,
     * and mode 5 always hides, since the viewer's disability falls back to 0.
     */
    private fun isHideProfile(): Boolean {
        //0——不隐藏，1——隐藏，3——只对我喜欢的可见，4——对我喜欢的或者Gold可见，5对相同残疾可见
        return 1 == hidden
            || (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender)
            || (isShowLikeOnly() && 1 != likedMe)
            || (isShowLikeAndPremium() && 1 != likedMe && UserManager.getInstance().user?.isGold() != true)//自己不是gold是看不到的
            || (isShowSameSTD() && !isHideSameSTD(UserManager.getInstance().user?.disability?:0))
    }

    /**
     * 只对我喜欢的可见
     */
    private fun isShowLikeOnly(): Boolean = 3 == hidden

    private fun isShowLikeAndPremium(): Boolean = 4 == hidden

    private fun isShowSameSTD(): Boolean = 5 == hidden

    /**
     * Returns true when any listed key shares a bit with otherDisability; e.g. key 8 against 12
     * gives 8 > 0; otherDisability 0 always gives false.
     */
    private fun isHideSameSTD(otherDisability: Long): Boolean {
        // Kotlin's infix and binds tighter than >, so the masked value is compared.
        TypeConfig.getInstance().typeDisability.getKeyListByKeySum(disability).forEach {
            if (it.toLong() and otherDisability > 0){
                return true
            }
        }
        return false
    }

    fun isBlockedMe(): Boolean {
        return 1 == blockedMe
    }

    fun isBlocked():Boolean{
        return 1 == blocked
    }

    /**
     * False when nobody is signed in.
     */
    fun isSelf(): Boolean {
        return UserManager
            .getInstance()
            .user
            ?.let { it.userId == userId }
            ?: false
    }

    fun needHidden(): Boolean {
        return (isHideProfile() || isBlockedMe()) && !isSelf()
    }

    fun isVerified(): Boolean = 1 == verified

    /**
     * Any member level of 1 or more counts as Gold.
     */
    fun isGold():Boolean = member >= 1

    /**
     * Case-insensitive match against four support usernames from string resources.
     */
    fun isSupport(): Boolean = string(R.string.support_username).equals(username, true)
        || string(R.string.live_support_username).equals(username, true)
        || string(R.string.support_millionairematch).equals(username, true)
        || string(R.string.support_positivesingles).equals(username, true)

}
