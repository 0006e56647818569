/*
 * Holds one user record as read from JSON by Gson, and turns its Int flags into Boolean checks for
 * display and visibility. Most flags default to 0, so missing keys read as false; online defaults
 * to -1, so it counts as not online. The visibility getters compare this record's hidden,
 * hiddenGender and disability values with the signed-in user from UserManager, so their results
 * change with who is signed in when they are read.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.boolean
import java.io.Serializable
import java.util.Locale

data class ManagePhotoUserEntity(
    var avatar: String = "",
    var blockedMe: Int = 0,
    var likedMe: Int = 0,
    var body: Long = 0L,
    var created: Long = 0L,
    var isNew: Int = 0,
    var member: Int = 0,
    var userId: String = "",
    var verified: Int = 0,
    var gender: Int = 0,
    var visitedMeCnt: Int = 0,
    var canAccessMyPrivate: Int = 0,
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
    var location: LocationEntity = LocationEntity(),
    var verifiedIncome: Int = 0,
    @SerializedName("verifiedIncomeType")
    var verifiedIncomeType: Int = 1,
    var liked: Int = 0,
    var disability: Long = 0L,
    var winked: Int = 0,
    var canWink: Int = 0,
    var photoCnt: Int = 0,
    var hasApprovedIdea: Int = 0,
    // 1是隐藏,0不隐藏
    @SerializedName("hiddenOnline")
    var hiddenOnline: Int = 0,
    // 1:在线 0:离线 -1:不确定
    @SerializedName("online")
    var online: Int = -1,
    var lastActiveTime: Long = 0L,
    // 0是不显示
    @SerializedName("displayCertifiedIncomeIcon")
    var displayCertifiedIncomeIcon: Int = 1,
    @SerializedName(value = "matchedExpired", alternate = ["matchExpired"])
    var matchExpired: Int = 0,
    @SerializedName("realChat")
    var realChat: Int = 0
) : Serializable {

    // 超过99岁按99显示
    var age: Int = 0
        get() = if (field >= 100) 99 else field

    /**
     * Empty names return early; otherwise the stored value passes through StringUtils.deleteSugar
     * and is uppercased with Locale.ROOT only when the username_need_cap resource flag is set.
     */
    @SerializedName("username")
    var username: String = ""
        get() {
            if (field.isEmpty()) {
                return ""
            }
            val name = StringUtils.deleteSugar(field)
            return if (R.bool.username_need_cap.boolean()) name.uppercase(Locale.ROOT) else name
        }

    /**
     * Both values must agree: matchExpired 1 with realChat 1 gives false, and matchExpired 1 with
     * realChat 0 gives true.
     */
    fun matchedExpired(): Boolean = 1 == this.matchExpired && 1 != this.realChat

    val isApprovedIdea: Boolean
        get() = 1 == this.hasApprovedIdea

    fun incomeVerified(): Boolean = 1 == this.verifiedIncome

    /**
     * Because verifiedIncomeType defaults to 1, an income-verified user counts here only when the
     * type is 2.
     */
    fun multiMillionaireVerified(): Boolean = 1 == this.verifiedIncome && 2 == this.verifiedIncomeType

    val isBlockedMe: Boolean
        get() = 1 == this.blockedMe

    /**
     * Any single branch hides the profile: hidden 1 always; hidden 3 unless likedMe is 1; hidden 4
     * unless likedMe is 1 or the viewer isGold is true; and hidden 5 unless the disability masks
     * overlap. With no signed-in user, gender checks fail and disability is 0L, so hidden 5 hides.
     */
    val isHideProfile: Boolean
        get() = 1 == this.hidden
                || 0 != this.hiddenGender && UserManager.getInstance().user?.gender == this.hiddenGender
                || this.isShowLikeOnly && 1 != this.likedMe
                || this.isShowLikeAndPremium && 1 != this.likedMe && UserManager.getInstance().user?.isGold != true
                || (this.isShowSameSTD && !this.isHideSameSTD(UserManager.getInstance().user?.disability ?: 0L))
                || this.isHideBiMerge

    // 仅显示喜欢我的
    private val isShowLikeOnly: Boolean
        get() = 3 == this.hidden

    // 显示喜欢我的和订阅用户
    private val isShowLikeAndPremium: Boolean
        get() = 4 == this.hidden

    // 显示相同残疾类型
    private val isShowSameSTD: Boolean
        get() = 5 == this.hidden

    // 是否与对方存在相同残疾类型
    private fun isHideSameSTD(otherDisability: Long): Boolean {
        // Each key split from this record's disability sum is ANDed with the viewer's mask; key 4
        // against mask 6 gives 4, so the method returns true.
        val userKeys = TypeConfig.instance.typeDisability.getKeyListByKeySum(this.disability)
        for (key in userKeys) {
            if ((key.toLong() and otherDisability) > 0L) {
                return true
            }
        }
        return false
    }

    fun hideOnline(): Boolean = 1 == this.hiddenOnline

    /**
     * Requires online exactly 1, so the default of -1 reads as not online.
     */
    val isOnline: Boolean
        get() = !hideOnline() && 1 == this.online

    val isOnLineRecently: Boolean
        get() = !hideOnline() && DateUtils.isInXDays(this.lastActiveTime, 3)

    val isVerified: Boolean
        get() = 1 == this.verified

    /**
     * hiddenGender 50 hides from viewer genders 2, 1024 and 2048, and 60 also hides from 4096.
     * This check does not depend on the hidden field.
     */
    val isHideBiMerge: Boolean
        get() = this.hiddenGender == 50 && (UserManager.getInstance().user?.gender == 2
                || UserManager.getInstance().user?.gender == 1024
                || UserManager.getInstance().user?.gender == 2048)
                || this.hiddenGender == 60 && (UserManager.getInstance().user?.gender == 2
                || UserManager.getInstance().user?.gender == 1024
                || UserManager.getInstance().user?.gender == 2048
                || UserManager.getInstance().user?.gender == 4096)

    companion object {
        // Keeping this id fixed lets Java serialization read stored copies after the class's
        // members change.
        private const val serialVersionUID = 1003468030927589567L
    }
}
