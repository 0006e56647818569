/*
 * Holds one first-date idea mapped from JSON by Gson, with its author's profile, location and like
 * data, and decides whether the current viewer must see that profile hidden. isHideProfile reads
 * the signed-in user from UserManager on every call and combines the hidden mode helpers, the
 * hiddenGender match, isHideBiMerge and isHideSameSTD, so its answer follows whoever is signed in.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.UserManager
import java.io.Serializable

/**
 * status defaults to 1, while every other numeric field defaults to 0.
 */
open class FirstDateIdeaEntity(
    @SerializedName("age")
    var age: Int = 0,
    @SerializedName("avatar")
    var avatar: String = "",
    @SerializedName("avatarId")
    var avatarId: Int = 0,
    @SerializedName("blockedMe")
    var blockedMe: Int = 0,
    @SerializedName("category")
    var category: String = "",
    @SerializedName("categoryId")
    var categoryId: Int = 0,

    @SerializedName("cityName")
    var cityName: String = "",
    @SerializedName("content")
    var content: String = "",
    @SerializedName("countryAbbr")
    var countryAbbr: String = "",
    @SerializedName("countryName")
    var countryName: String = "",
    @SerializedName("genderValue")
    var genderValue: Long = 0,
    @SerializedName("gender")
    var gender: GenderEntity = GenderEntity(),
    @SerializedName("hidden")
    var hidden: Int = 0,
    @SerializedName("hiddenGender")
    var hiddenGender: Int = 0,
    @SerializedName("likeCnt")
    var likeCnt: Int = 0,
    @SerializedName("membership")
    var membership: Int = 0,
    @SerializedName("stateAbbr")
    var stateAbbr: String = "",
    @SerializedName("photoCnt")
    var photoCnt: Int = 0,
    @SerializedName("postTime")
    var postTime: Int = 0,
    @SerializedName("stateName")
    var stateName: String = "",
    @SerializedName("status")
    var status: Int = 1,
    @SerializedName("userId")
    var userId: String = "",
    @SerializedName("username")
    var username: String = "",
    @SerializedName("verified")
    var verified: Int = 0,
    @SerializedName("likedIdea")
    var likedIdea: Int = 0,
    @SerializedName("place")
    var place: String = "",
    @SerializedName("perfectDateId")
    var perfectDateId: Int = 0,
    @SerializedName("uCountryAbbr")
    var uCountryAbbr: String = "",
    @SerializedName("uCountryCode")
    var uCountryCode: String = "",
    @SerializedName("uStateName")
    var uStateName: String = "",
    @SerializedName("uStateAbbr")
    var uStateAbbr: String = "",
    @SerializedName("uCityName")
    var uCityName: String = "",
    @SerializedName("likedMe")
    var likedMe: Int = 0,
    @SerializedName("disability")
    var disability: Long = 0L,
    var attachments: MutableList<AttachmentEntity> = mutableListOf(),
    var videoAttachments: MutableList<ProfileVideoEntity> = mutableListOf(),
    var showInput: Boolean = false,
    var scrollIndex: Int = 0
) : Serializable {

    // Any single rule hides the profile. With no signed-in user, the gender match fails but
    // isGold() != true holds, so hidden 4 with likedMe 0 hides. Disability falls back to 0L, which
    // overlaps nothing, so hidden 5 always hides.
    fun isHideProfile(): Boolean =
        hideAll() ||
                (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender) ||
                (isShowLikeOnly() && likedMe != 1) ||
                (isShowLikeAndPremium() && likedMe != 1 && UserManager.getInstance().user?.isGold() != true) ||
                (isShowSameSTD() && !isHideSameSTD(UserManager.getInstance().user?.disability ?: 0L)) ||
                isHideBiMerge()

    // hidden holds one mode: 1 hides from everyone, 3 unless likedMe is 1, 4 unless likedMe is 1
    // or the viewer is gold, and 5 unless disabilities overlap; other values add no rule.
    fun hideAll(): Boolean = 1 == hidden

    fun isShowLikeOnly(): Boolean = 3 == hidden

    fun isShowLikeAndPremium(): Boolean = 4 == hidden

    fun isShowSameSTD(): Boolean = 5 == hidden

    // Applies whatever hidden is: 50 hides from viewer genders 2, 0x400 and 0x800, and 60 adds
    // 0x1000.
    fun isHideBiMerge(): Boolean =
        (hiddenGender == 50 &&
                ((UserManager.getInstance().user?.gender == 2) || (UserManager.getInstance().user?.gender == 0x400) || (UserManager.getInstance().user?.gender == 0x800))) ||
                (hiddenGender == 60 &&
                ((UserManager.getInstance().user?.gender == 2) || (UserManager.getInstance().user?.gender == 0x400) || (UserManager.getInstance().user?.gender == 0x800) || (UserManager.getInstance().user?.gender == 0x1000)))

    // True when any disability flag of this entry is also set in otherDisability
    private fun isHideSameSTD(otherDisability: Long): Boolean {
        // An empty key list makes this false, which isHideProfile turns into hiding.
        return TypeConfig.getInstance().typeDisability.getKeyListByKeySum(disability).any {
            otherDisability and it > 0
        }
    }
}
