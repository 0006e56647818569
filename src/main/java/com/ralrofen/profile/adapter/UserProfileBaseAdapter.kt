/*
 * Holds the profile being shown and turns each list entry into a view type for the multi-provider
 * adapter. Assigning userEntity, either directly or through setUserEntity, runs the
 * initAdapterData hook, which subclasses override to rebuild their rows. Rows are numeric string
 * keys from the companion object, and getItemType folds several keys onto one shared type so that
 * one provider draws them all. Providers read the current profile through user, which never
 * returns null. vitaeWorkList is a separate mutable list that subclasses or providers fill
 * themselves.
 */
package com.ralrofen.profile.adapter

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.data.entity.VitaeWorkEntity

@Suppress("MemberVisibilityCanBePrivate")
open class UserProfileBaseAdapter : BaseProviderMultiAdapter<Any>() {

    /**
     * 是不是从服务器请求回来的
     */
    var isFromRequest: Boolean = false

    /**
     * 数据
     */
    var userEntity: UserEntity? = null
        set(value) {
            // The field is stored before the hook runs so initAdapterData sees the new value;
            // assigning null also triggers the hook.
            field = value
            initAdapterData()
        }

    /**
     * The property already produces JVM accessors named getUserEntity and setUserEntity, so these
     * explicit functions need other JVM names to avoid a signature clash; Java callers see
     * userEntityValue and assignUserEntity.
     */
    @JvmName("userEntityValue")
    fun getUserEntity(): UserEntity? = userEntity

    @JvmName("assignUserEntity")
    fun setUserEntity(value: UserEntity?) {
        // This goes through the property setter, so initAdapterData runs just as it does for a
        // direct assignment.
        userEntity = value
    }

    /**
     * Empty by default; a subclass overrides it to rebuild the adapter's data from userEntity each
     * time the profile changes.
     */
    open fun initAdapterData() {}

    /**
     * 根据条目 key 返回对应的 item 类型, 部分 key 共用同一个类型
     */
    override fun getItemType(data: List<Any>, position: Int): Int {
        // Only String entries are treated as row keys; an entry of any other type, such as an Int
        // 5, becomes TYPE_UN_KNOW, which is 0.
        return when (val value = data[position]) {
            is String -> {
                return when (value) {
                    TYPE_BODY_SHAPE_STORY -> TYPE_BODY_SHAPE_STORY.toInt()
                    // The lifestyle, basic, more-information and preferences lists all share the
                    // TYPE_BASIC_LIST view, so "35" maps to 33.
                    TYPE_LIFESTYLE_LIST -> TYPE_BASIC_LIST.toInt()
                    TYPE_BASIC_LIST -> TYPE_BASIC_LIST.toInt()
                    TYPE_MORE_INFORMATION_LIST -> TYPE_BASIC_LIST.toInt()
                    TYPE_PREFERENCES_LIST -> TYPE_BASIC_LIST.toInt()
                    TYPE_PRIVATE_NOTE -> TYPE_PRIVATE_NOTE.toInt()
                    TYPE_MY_PERSONALITY -> TYPE_MY_PERSONALITY.toInt()
                    TYPE_USER_HOBBIES_INFO -> TYPE_USER_HOBBIES_INFO.toInt()
                    TYPE_MY_FAVORITE_MUSIC -> TYPE_USER_HOBBIES_INFO.toInt()
                    // About-match, favorite-is, experience, quote and wish-goal rows are all drawn
                    // by the TYPE_ABOUT_ME provider; for example "25" maps to 7.
                    TYPE_MY_FAVORITE_IS -> TYPE_ABOUT_ME.toInt() // 暂时合并到 7 里面了
                    TYPE_ABOUT_ME -> TYPE_ABOUT_ME.toInt()
                    TYPE_ABOUT_MATCH -> TYPE_ABOUT_ME.toInt() // 合并到7
                    TYPE_EXPERIENCE_CONDITION -> TYPE_ABOUT_ME.toInt() // 合并到7
                    TYPE_BUSINESS_STORY -> TYPE_BUSINESS_STORY.toInt()
                    // Specific questions reuse the fun-questions view, so "21" maps to 11.
                    TYPE_SPECIFIC_QUESTIONS -> TYPE_FUN_QUESTIONS.toInt()
                    TYPE_FRIENDLY_JOKE -> TYPE_FRIENDLY_JOKE.toInt()
                    TYPE_QUOTE -> TYPE_ABOUT_ME.toInt() // 合并到7
                    TYPE_RECOMMEND_COMMUNITY -> TYPE_RECOMMEND_COMMUNITY.toInt()
                    TYPE_WISH_GOAL -> TYPE_ABOUT_ME.toInt() // 合并到7
                    TYPE_FUN_QUESTIONS -> TYPE_FUN_QUESTIONS.toInt()
                    TYPE_SOCIAL_MEDIA_BADGES -> TYPE_SOCIAL_MEDIA_BADGES.toInt()
                    // Keys not listed above keep their own number, so "2" becomes 2. A string that
                    // is not numeric throws NumberFormatException from toInt.
                    TYPE_SELF_PROFILE_HIDDEN -> TYPE_SELF_PROFILE_HIDDEN.toInt()
                    else -> value.toInt()
                }
            }
            else -> TYPE_UN_KNOW.toInt()
        }
    }

    /**
     * userEntity 为空时返回一个默认的 UserEntity
     */
    val user: UserEntity
        get() =
            userEntity ?: UserEntity()

    /**
     * Vitae work list
     */
    var vitaeWorkList: MutableList<VitaeWorkEntity> = mutableListOf()

    /**
     * Each key is a numeric string so the fallback branch of getItemType can parse it straight
     * into an Int view type.
     */
    companion object {
        // Not listed in getItemType, so it maps to its own value, 1, through the fallback branch.
        const val TYPE_TOP_SPACE = "1"

        /**
         * item user identity 信息
         */
        const val TYPE_IDENTITY = "2"

        const val TYPE_STATE = "3"

        /**
         * item basic info
         */
        const val TYPE_BASIC_INFO = "4"

        /**
         *  item status 动态列表
         */
        const val TYPE_MOMENTS_BLOGS = "5"

        const val TYPE_USER_HOBBIES_INFO = "6"

        // Shared view type for the merged text rows; item providers registered for 7 must be able
        // to draw all of them.
        const val TYPE_ABOUT_ME = "7"

        const val TYPE_ABOUT_MATCH = "8"

        /**
         * About Me(About My first Date)
         */
        const val TYPE_FIRST_DATE = "9"

        const val TYPE_USER_PREFERENCES_INFO = "10"

        const val TYPE_FUN_QUESTIONS = "11"

        /**
         * item instagram 照片内容
         */
        const val TYPE_INS_PHOTOS = "12"

        const val TYPE_VIDEOS = "13"

        const val TYPE_POST_COMMENT = "14"

        const val TYPE_SHARE_PRIVATE_ALBUM = "15"

        /**
         * 我的经验
         */
        const val TYPE_EXPERIENCE_CONDITION = "16"

        /**
         * 独立的个性标签
         */
        const val TYPE_MY_PERSONALITY = "17"

        /**
         * 我常听的歌
         */
        const val TYPE_MY_FAVORITE_MUSIC = "18"

        /**
         * 经营的公司
         */
        const val TYPE_BUSINESS_STORY = "19"

        /**
         * Body Shape Story
         */
        const val TYPE_BODY_SHAPE_STORY = "20"

        const val TYPE_SPECIFIC_QUESTIONS = "21"

        /**
         * 我的事业
         */
        const val TYPE_CAREER_STORY = "22"

        const val TYPE_FRIENDLY_JOKE = "23"

        const val TYPE_VOLUNTEER_WORK = "24"

        /**
         * item - 我最喜欢的是：
         */
        const val TYPE_MY_FAVORITE_IS = "25"

        const val TYPE_HELP_CENTER = "26"

        /**
         * item 最喜欢的东西
         */
        const val TYPE_FAVORITE_THINGS = "27"

        /**
         * item 照片 key  : PhotoSection
         */
        const val TYPE_PHOTO_SECTION = "28"

        const val TYPE_QUOTE = "29"

        const val TYPE_RECOMMEND_COMMUNITY = "30"

        const val TYPE_WISH_GOAL = "31"

        /**
         * item public posts  这个是view all的内容
         */
        const val TYPE_PERSON_POSTS = "32"

        /**
         * my vitae
         */
        const val TYPE_BASIC_LIST = "33"

        /**
         * more information LIST
         */
        const val TYPE_MORE_INFORMATION_LIST = "34"

        /**
         * MY LIFESTYLE LIST
         */
        const val TYPE_LIFESTYLE_LIST = "35"

        /**
         * MY Preferences LIST
         */
        const val TYPE_PREFERENCES_LIST = "36"

        /**
         * PRIVATE NOTE
         */
        const val TYPE_PRIVATE_NOTE = "37"

        const val TYPE_SOCIAL_MEDIA_BADGES = "39"

        // Also falls through to the fallback and renders as type 40.
        const val TYPE_SPOTIFY_MUSIC = "40"

        const val TYPE_SELF_PROFILE_HIDDEN = "41"

        const val TYPE_BUSINESS_OWN = "42"

        // 创建一个未知的类型
        const val TYPE_UN_KNOW = "0"
    }
}
