/*
 * Holds a user's profile summary and private note, read by Gson with some fields renamed, and
 * decides whether the signed-in viewer from UserManager may see it. isHideProfile ORs the hidden
 * modes, the hiddenGender rule, isHideBiMerge and a disability overlap check, then lets isSelf
 * exempt the viewer's own profile.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.UserManager
import java.io.Serializable

/**
 * The hidden field picks a mode: 1 hides outright, and 3, 4 and 5 are the modes tested by
 * isShowLikeOnly, isShowLikeAndPremium and isShowSameSTD.
 */
data class PrivateNoteEntity(
        /**
         * 年龄
         */
        var age: Int = 0,
        /**
         * 头像
         */
        var avatar: String = "",
        /**
         * 是否被对方拉黑
         */
        var blockedMe: Int = 0,
        /**
         * 是否拉黑对方
         */
        var blocked: Int = 0,
        /**
         * 城市
         */
        var city: String = "",
        /**
         * 国家缩写
         */
        var countAbbr: String = "",
        /**
         * 国家编号
         */
        var countCode: String = "",
        /**
         * 国家
         */
        var country: String = "",
        /**
         * 创建时间
         */
        var created: String = "",
        /**
         * 性别
         */
        var gender: String = "",
        /**
         * 性别Id
         */
        var genderId: String = "",
        /**
         * 1 私密
         */
        @SerializedName("hidden")
        var hidden: Int = 0,
        /**
         * 0 都展示，否则对该性别的用户隐藏
         */
        @SerializedName("hiddenGender")
        var hiddenGender: Int = 0,
        /**
         * 是否喜欢我
         */
        @SerializedName("liked_me")
        var likedMe: Int = 0,
        /**
         * 残障类型
         */
        @SerializedName("disability")
        var disability: Long = 0L,
        /**
         * 备注
         */
        var note: String = "",
        /**
         * 位置
         */
        var state: String = "",
        /**
         * 用户 Id
         */
        var userId: String = "",
        /**
         * 用户名
         */
        var username: String = "",
        /**
         * 用户地址
         */
        var location: LocationEntity = LocationEntity(),
) : Serializable {

    /**
     * Returns true only for two hiddenGender values, each hiding from a fixed set of viewer gender
     * codes; the second value's set has one more code than the first's. A null user matches no
     * code and gives false.
     */
    fun isHideBiMerge(): Boolean {
        if (0x32 == hiddenGender) {
            if (UserManager.instance.user?.gender == 2) {
                return true
            }
            if (UserManager.instance.user?.gender == 0x400) {
                return true
            }
            if (UserManager.instance.user?.gender == 0x800) {
                return true
            }
        }
        if (0x3C == hiddenGender) {
            if (UserManager.instance.user?.gender == 2) {
                return true
            }
            if (UserManager.instance.user?.gender == 0x400) {
                return true
            }
            if (UserManager.instance.user?.gender == 0x800) return true
            if (UserManager.instance.user?.gender == 0x1000) return true
        }
        return false
    }

    /**
     * Any one condition is enough, since && binds tighter than ||. For example, hidden 3 with
     * likedMe 0 hides the profile. In mode 5 it hides when isHideSameSTD finds no overlap, and a
     * null user's disability counts as 0, so that case always hides.
     */
    fun isHideProfile(): Boolean {
        // 任一隐藏条件成立且不是自己时隐藏
        if (1 == hidden ||
                hiddenGender != 0 && UserManager.instance.user?.gender == hiddenGender ||
                isShowLikeOnly() && likedMe != 1 ||
                (isShowLikeAndPremium() && likedMe != 1 && UserManager.instance.user?.isGold() != true) ||
                isShowSameSTD() && !isHideSameSTD(UserManager.instance.user?.disability ?: 0L) ||
                isHideBiMerge()) {
            // Even when a condition matched, the viewer's own profile is never hidden.
            return !isSelf()
        }
        return false
    }

    private fun isHideSameSTD(mineDisability: Long): Boolean {
        // Tests each key that the type config derives from this profile's disability sum against
        // the viewer's bitmask. With keys 2 and 8 and mineDisability 10, 10 and 2 gives 2, so the
        // first key already returns true.
        TypeConfig.instance.typeDisability.getKeyListByKeySum(disability).forEach {
            if ((mineDisability and it.toLong()) > 0) return true
        }
        return false
    }

    fun isShowLikeOnly(): Boolean {
        // 喜欢我的才展示
        return 3 == hidden
    }

    fun isShowLikeAndPremium(): Boolean {
        // 喜欢我的才展示或者Premium
        return 4 == hidden
    }

    fun isShowSameSTD(): Boolean {
        // 别人和自己有同样的数据才展示
        return 5 == hidden
    }

    fun isSelf(): Boolean {
        // With no signed-in user the left side is null, and the nullable equals then compares null
        // with the non-null userId, which gives false.
        return UserManager.instance.user?.userId.equals(userId)
    }

}
