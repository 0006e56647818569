package com.ralrofen.common.util

import android.content.Context
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.AvatarVerifiedInfoEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.helper.VerifyUserHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.notification.PushConstants
import com.ralrofen.common.notification.PushEnum
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.json.JsonUtil

/**
 * How other users are shown to the signed-in one, and the lists the server is asked for.
 */
object UserHelper {

    /** The timeline types a profile shows: the kinds the moment list can draw. */
    fun getProfileTimelineTypes() = "1,2,5,9,15,17,18,20,27,30,31,33,37,41"

    /** The timeline types of luxury photos. */
    fun getTimelineLuxuryTypes() = "30,33"

    /** The notification types of the notification list: the activity and connection pushes. */
    fun getNotificationTypes(): String = PushEnum.values()
        .filter { it.groupName == PushConstants.GROUP_ACTIVITIES || it.groupName == PushConstants.GROUP_CONNECTIONS }
        .joinToString(",") { it.pushType }

    /**
     * True when the owner of [profile] (any user entity; other types are read through JSON) hides
     * the profile from the signed-in user.
     */
    fun userIsHideForMe(profile: Any?): Boolean {
        val me = UserManager.instance.user ?: return false
        val owner = profile as? UserEntity ?: try {
            JsonUtil.fromJson(JsonUtil.toJson(profile), UserEntity::class.java)
        } catch (e: Exception) {
            null
        } ?: return false
        return owner.isHideProfileForUser(me)
    }

    /**
     * True when the signed-in user's profile is hidden from [user] and a like would not reveal it,
     * so the profile must be shown before liking.
     */
    fun likeActionNeedUnHide(user: ListUserEntity): Boolean {
        val me = UserManager.instance.user ?: return false
        return me.isHideProfileForUser(user) && !me.isShowLikeOnly() && !me.isShowLikeAndPremium()
    }

    /** ", Female" for a gender with a name, else "". */
    fun getGenderStr(gender: Int): String =
        TypeConfig.instance.typeGender.getValueByKey(gender.toLong(), true).let { if (it.isEmpty()) "" else ", $it" }

    /** "28, Female", or "28" for a gender without a name. */
    fun getGenderAndAge(gender: Int, age: Int): String = "$age${getGenderStr(gender)}"

    /** "28, Female, Austin, TX, US": age, gender and address, the empty parts left out. */
    fun getAddress2Age2Gender(address: String, age: Int, gender: Int): String =
        LocationEntity.toDotAddress(age.toString(), TypeConfig.instance.typeGender.getValueByKey(gender.toLong(), true), address)

    fun getLocation(user: ListUserEntity): String = user.location.toDotAddress()

    /** The current place when the user shares it, else the home location. */
    fun getExtendLocation(user: ListUserEntity): String = user.location.curAddress.ifBlank { user.location.toDotAddress() }

    fun getExtendLocation(user: UserEntity): String = user.location.curAddress.ifBlank { user.location.toDotAddress() }

    /** The short names of what the user lives with, e.g. "HSV-1 (O), HPV". */
    fun getLivingWithValue(disability: Long): String =
        TypeConfig.instance.typeDisabilityAbbr.getValueListByKey(disability).joinToString(", ")

    /** The list without its "Ask me" choice. */
    fun removeAskMe(list: TypeEntityList): TypeEntityList {
        list.data = list.data.filterNot { it.value.equals("Ask me", true) }.toMutableList()
        return list
    }

    /** The distances that can be chosen: entries switched off are left out. */
    fun optDistance(list: TypeEntityList): TypeEntityList {
        list.data = list.data.filter { it.enableItem }.toMutableList()
        return list
    }

    /**
     * After an avatar change the server says whether the user is still verified; the user is
     * updated, and one who lost the check and may send a new photo is asked to verify again.
     */
    fun showChangeAvatarVerified(context: Context, info: AvatarVerifiedInfoEntity) {
        UserManager.instance.user?.let {
            it.verified = info.verified
            UserManager.instance.saveUser()
        }
        if (R.bool.need_verify_avatar.boolean() && info.verified == 0 && info.canSendVerifyPhoto == 1) {
            CustomAlertDialog(context, content = R.string.verify_dialog_content.string(),
                rightText = R.string.verify_now.string(),
                rightAction = { VerifyUserHelper.instance.goVerify() }).show()
        }
    }
}
