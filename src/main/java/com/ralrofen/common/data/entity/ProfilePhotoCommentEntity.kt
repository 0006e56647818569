/*
 * Holds one photo comment together with the commenter's profile fields, and is Serializable so the
 * record can be passed as a whole. Most flags are stored as Int and are read through boolean
 * helpers that compare them with 1. isSelf and isHide read the current user from UserManager, so
 * their results depend on who is logged in when they are called.
 */
package com.ralrofen.common.data.entity

import com.ralrofen.common.R
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.boolean__4
import java.io.Serializable
import java.util.Locale

data class ProfilePhotoCommentEntity(

        /**
         * 年龄
         */
        var age: Int = 0,

        /**
         * 头像
         * 这里是用户照片不一定是真的头像
         */
        var avatar: String = "",

        /**
         * 是否已经blocked我  1:是  0:否
         */
        var blockedMe: Int = 0,

        /**
         * 评论的内容,可能为null
         */
        var commentContent: String = "",

        /**
         * 1----待审核
         * 2----已发送
         * 3----未通过
         */
        var commentStatus: String = "",

        /**
         * 评论的主键ID
         */
        var commentId: String = "",

        /**
         * 性别  1：男   0：女
         */
        var gender: Int = 0,

        /**
         * 是否隐藏  1：隐藏   0：显示
         */
        var hidden: Int = 0,

        /**
         * 对指定性别隐藏，当前用户性别与之相同时隐藏  0:不限
         */
        var hiddenGender: Int = 0,

        /**
         * 是否已经喜欢过我  1:是  0:否
         */
        var likedMe: Int = 0,

        /**
         * boolean类型  // 1:金币    0:普通用户
         */
        var member: Int = 0,

        /**
         * Profile用户的照片总数量
         */
        var photoCnt: Int = 0,

        /**
         * 用户ID
         */
        var userId: String = "",

        var blocked: Int = 0,

        var hiddenByPid: Int = 0
) : Serializable {

    /**
     * The backing field keeps the raw value, and every read cleans it again. isSupport compares
     * against this cleaned form, ignoring case.
     */
    var username: String = ""
        get() {
            var username = StringUtils.deleteSugar(field)
            // Locale.ROOT keeps the uppercase result the same on every device locale.
            if (boolean__4(R.bool.username_need_cap)) username = username.uppercase(Locale.ROOT)
            return username
        }


    /**
     * 是否是自己
     */
    fun isSelf(): Boolean {
        val user = UserManager.getInstance().user
        // With no logged-in user the left side is null, and the non-null userId never equals it,
        // so the result is false.
        return user?.userId == userId
    }

    /**
     * 服务端返回当前数据是否需要隐藏
     * @return true 隐藏 false 不隐藏,默认false
     */
    fun isHide(): Boolean {
        // hidden == 1 wins whatever hiddenGender is. For example, with hiddenGender 1 and a
        // logged-in user whose gender is 1 this returns true, and with no user it returns false.
        return if (1 == hidden) true
        else if (hiddenGender != 0) {
            val user = UserManager.getInstance().user
            user != null && user.gender == hiddenGender
        } else false
    }

    /**
     * 是否已经被他blocked我啦
     */
    fun isBlockedMe(): Boolean = 1 == blockedMe

    /**
     * 是否已经被我blocked啦
     */
    fun isBlocked(): Boolean = 1 == blocked

    /**
     * 是否为官方小管家
     */
    fun isSupport(): Boolean = "support".equals(username, true) || "LiveSupport".equals(username, true) || "Live Support".equals(username, true)

    /**
     * Any member value of 1 or more, such as 2, counts as gold.
     */
    fun isGold(): Boolean = member >= 1

}
