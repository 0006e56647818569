/*
 * Holds one serializable profile comment together with its author's details, and answers
 * visibility and badge questions from them. Most checks compare an integer flag to 1. The self and
 * hidden-gender checks read the signed-in user from UserManager on every call.
 */
package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.StringUtils
import java.io.Serializable

data class ProfileCommentEntity(
    var age: Int = 0,
    var avatar: String = "",
    var blocked: Int = 0,
    var blockedMe: Int = 0,
    var likedMe: Int = 0,
    var commentId: String = "",
    var commentStatus: Int = 0,
    var created: Long,
    var gender: Int,
    var hidden: Int,
    var hiddenGender: Int,
    var membership: Int,
    var photoCnt: Int,
    var text: String = "",
    var userId: String,
    var comment: String = "",
    var disability: Long = 0,
    var verified: Int = 0,
    var verifiedIncome: Int = 0
) : Serializable {

    // Stored name may carry decoration; the getter strips it
    var username: String = ""
        get() = StringUtils.deleteSugar(field)

    /**
     * With no signed-in user the left side is null, so this is false.
     */
    fun isSelf(): Boolean = UserManager.instance.user?.userId == userId

    /**
     * Returns true when hidden is 1. Otherwise a nonzero hiddenGender hides the comment only from
     * a viewer of that gender, so hiddenGender 2 hides it from a gender-2 viewer.
     */
    fun isHide(): Boolean {
        if (1 == hidden) return true
        if (hiddenGender != 0) {
            if (UserManager.instance.user?.gender == hiddenGender) return true
        }
        return false
    }

    fun isBlockedMe(): Boolean = 1 == blockedMe
    fun isBlocked(): Boolean = 1 == blocked
    fun isSupport(): Boolean {
        // Case-insensitive matching against the stripped username.
        return username.equals("support", true)
                || username.equals("LiveSupport", true)
                || username.equals("Live Support", true)
    }

    fun isVerified(): Boolean = 1 == verified

    /**
     * Any membership of 1 or more counts.
     */
    fun isGold(): Boolean = membership >= 1

    fun isIncomeVerified(): Boolean = 1 == verifiedIncome

}
