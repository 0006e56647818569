/*
 * Holds one review with its author's profile fields and decides, using the current user from
 * UserManager, whether that author's profile should be hidden.
 */
package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import java.io.Serializable

class AppCenterReviewEntity : Serializable {
    var age = 0
    var avatar = ""
    var avatarId = "" //平台头像id
    var avatarThumb = ""
    var city = ""
    var content = ""
    var countCode = ""
    var country = ""
    var gender = 0  //性别
    var hidden = 0  //隐藏资料, 大于等于1时隐藏
    var hiddenGender = 0  //隐藏性别, 0: 不隐藏, 其他: 需要隐藏的性别
    var itemId = ""
    var member = 0  //是否是会员

    var picCnt = 0

    var reviewCreated = 0L  //评论时间
    var reviewId = ""
    var score = 0f
    var state = ""
    var stateAbbr = "" //缩写
    var userId = ""
    var username = ""
    var verified = 0 //是否已经验证
    var verifiedIncome = 0 //是否已经验证财力

    var isVoted = 0 //是否已投票
    var voteCnt = 0 //评论投票的总数

    /**
     * With no current user the left side is null and never equals the non-null userId, so this is
     * false.
     */
    val isSelf: Boolean
        get() = UserManager.getInstance().user?.userId == userId
    private val isHideProfile: Boolean
        private get() = if (1 <= hidden) true else false
    private val isHideGender: Boolean
        get() {
            if (hiddenGender != 0) {
                val user: UserEntity? = UserManager.getInstance().user
                if (user != null) {
                    // Hides only when the viewer's gender equals hiddenGender; hiddenGender 2
                    // hides from viewers whose gender is 2, and no current user means not hidden.
                    if (user.gender == hiddenGender) {
                        return true
                    }
                }
            }
            return false
        }

    /**
     * 是否需要隐藏个人信息, 非自己数据时才需要判断隐藏
     */
    fun needHidden(): Boolean {
        return (isHideProfile || isHideGender) && !isSelf
    }
}
