/*
 * Singleton that holds card-stack state: a card list read once from CacheManager, a liked-me list,
 * the last disliked user, and three search parameter maps built from the current user's profile.
 * The maps differ in location scope: city, state and country; country only; or no location. Each
 * getter rewrites and returns the same map instance, so callers share and can see each other's
 * changes. storeToDisk writes the card list and the regular search map as JSON. showedLikesMe
 * records and checks, per user, when the liked-me page was last shown.
 */
package com.ralrofen.common.manager

import com.ralrofen.common.R
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.util.DateUtils
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.utils.json.JsonUtil

/**
 * 管理card model
 */
class CardDataManger private constructor() {

    /**
     * Kept in memory only; not written by storeToDisk.
     */
    private var lastDisLikeUser: ListUserEntity? = null
    /**
     * Serialized by storeToDisk under KEY_CARD_LIST.
     */
    private val dataList: MutableList<UserEntity> = mutableListOf()

    val likedMeList: MutableList<ListUserEntity> = mutableListOf()

    /**
     * Loaded once when the instance is created and not refreshed afterwards.
     */
    val cachedDataList: List<UserEntity>
    private val searchMap = mutableMapOf<String, Any?>()

    private val inCountrySearchMap = mutableMapOf<String, Any?>()
    private val anywhereSearchMap = mutableMapOf<String, Any?>()

    init {
        cachedDataList = CacheManager.getInstance()[KEY_CARD_LIST]?.let {
            // A missing cache entry leaves an empty list.
            JsonUtil.fromJson<MutableList<UserEntity>>(it as String, emptyList<UserEntity>().javaClass)
        }
                ?: emptyList()
    }

    fun getLastDisLikeUser(): ListUserEntity? {
        return lastDisLikeUser
    }

    fun setLastDisLikeUser(lastDisLikeUser: ListUserEntity?) {
        this.lastDisLikeUser = lastDisLikeUser
    }

    /**
     * card list 通常的加载
     */
    fun getSearchMap(): MutableMap<String, Any?> {
        // With no current user the map is returned as it was, which may still hold values written
        // earlier.
        UserManager.getInstance().user?.let {
            searchMap["find[gender]"] = it.gender
            searchMap["find[seeking]"] = it.matchGender
            searchMap["find[minAge]"] = it.matchAge.min
            searchMap["find[maxAge]"] = it.matchAge.max
            searchMap["find[photo]"] = "1"
            searchMap["find[city]"] = it.location.cityId
            searchMap["find[state]"] = it.location.stateId
            searchMap["find[country]"] = it.location.countryId
            searchMap["order"] = "Distance"
            searchMap["offset"] = 25
            searchMap["type"] = "spark"
            searchMap["refresh"] = 1
            //火花步骤 当前 1，打开 0
            searchMap["sparkStep"] = 1

            //根据 config 中的配置，查询生活偏好
            if (boolean__4(R.bool.need_match_living_with) && it.matchDisability != 0L) {
                searchMap["find[matchDisability]"] = it.matchDisability
            } else if (searchMap.containsKey("find[matchDisability]")) {
                searchMap.remove("find[matchDisability]")
            }

            //根据 config 中的配置，默认匹配 "有生活偏好" 的用户
            searchMap.remove("find[disability]")
            // The key was just removed, so it exists only when the flag is on and disability is
            // non-zero; a zero value sends no key at all.
            if (boolean__4(R.bool.spark_preferentially_living_with)) {
                if (it.disability != 0L) {
                    searchMap["find[disability]"] = it.disability
                }
                //当  it.disability==0L 时，没有 find[disability]=0 这条数据
            }
        }

        return searchMap
    }

    /**
     * Same base parameters as getSearchMap, limited to country, with no disability filters.
     */
    fun getInCountrySearchMap(): MutableMap<String, Any?> {
        UserManager.getInstance().user?.let {
            inCountrySearchMap["find[gender]"] = it.gender
            inCountrySearchMap["find[seeking]"] = it.matchGender
            inCountrySearchMap["find[minAge]"] = it.matchAge.min
            inCountrySearchMap["find[maxAge]"] = it.matchAge.max
            inCountrySearchMap["find[photo]"] = "1"
            inCountrySearchMap["find[country]"] = it.location.countryId
            inCountrySearchMap["order"] = "Distance"
            inCountrySearchMap["offset"] = 25
            inCountrySearchMap["type"] = "spark"
            inCountrySearchMap["refresh"] = 1
            //火花步骤 当前 1，打开 0
            inCountrySearchMap["sparkStep"] = 1
        }

        return inCountrySearchMap
    }

    /**
     * Has no location keys, so results are not narrowed by place.
     */
    fun getAnywhereSearchMap(): MutableMap<String, Any?> {
        UserManager.getInstance().user?.let {
            anywhereSearchMap["find[gender]"] = it.gender
            anywhereSearchMap["find[seeking]"] = it.matchGender
            anywhereSearchMap["find[minAge]"] = it.matchAge.min
            anywhereSearchMap["find[maxAge]"] = it.matchAge.max
            anywhereSearchMap["find[photo]"] = "1"
            anywhereSearchMap["order"] = "Distance"
            anywhereSearchMap["offset"] = 25
            anywhereSearchMap["type"] = "spark"
            anywhereSearchMap["refresh"] = 1
            //火花步骤 当前 1，打开 0
            anywhereSearchMap["sparkStep"] = 1

            //根据 config 中的配置，是否匹配生活偏好
            anywhereSearchMap.remove("find[matchDisability]")
            anywhereSearchMap.remove("find[disability]")
            // Both disability keys were removed above, so each returns only when its flag is on
            // and its value is non-zero.
            if (boolean__4(R.bool.need_match_living_with)) {
                if (it.matchDisability != 0L) {
                    anywhereSearchMap["find[matchDisability]"] = it.matchDisability
                }
            }

            //根据 config 中的配置，默认匹配 "有生活偏好" 的用户
            if (boolean__4(R.bool.spark_preferentially_living_with)) {
                if (it.disability != 0L) {
                    anywhereSearchMap["find[disability]"] = it.disability
                }
            }
        }

        return anywhereSearchMap
    }

    fun storeToDisk() {
        //persist to disk
        CacheManager.getInstance().put(KEY_CARD_LIST, JsonUtil.toJson(dataList))

        // Rebuilds the regular map from the current user at save time, so the stored factor
        // matches this moment's profile.
        CacheManager.getInstance().put(KEY_CARD_FACTOR, JsonUtil.toJson(getSearchMap()))
    }

    /**
     * 是否显示过个顿首页
     */
    fun showedLikesMe(showed: Boolean = false): Boolean {
        // Passing true stamps the current time before the check, so the result reflects this call.
        if (showed) {
            //保存日期
            CacheManager.getInstance().put(KEY_LIKES_ME_SHOWED_TIME, System.currentTimeMillis())
        }

        //获取时间 判断是否是 今天
        val date: Long = CacheManager.getInstance()[KEY_LIKES_ME_SHOWED_TIME] as Long? ?: 0L
        // With no stored time the check is made on 0.
        return DateUtils.isToday(date)
    }

    companion object {
        /**
         * Cache keys for the serialized card list and search map.
         */
        private val KEY_CARD_LIST = "KEY_CARD_LIST"
        private val KEY_CARD_FACTOR = "KEY_CARD_FACTOR"

        /**
         * The suffix is read from the current user on each access. With no user, the suffix is
         * "null".
         */
        private val KEY_LIKES_ME_SHOWED_TIME
            get() = "KEY_LIKES_ME_SHOWED_TIME" + UserManager.getInstance().user?.userId

        @get:JvmName("instance")
        val instance: CardDataManger by lazy(
                initializer = {
                    CardDataManger()
                }
        )

        fun getInstance() = instance
    }
}
