/*
 * Holds the current user's premium member filter, a gender plus a sort option, cached as JSON
 * under a key that ends with the user id. Sort options are parsed once from an asset into a
 * companion list shared by all instances, which the init block loads. The filter getter reloads
 * whenever the cache key differs from the one it last loaded or the held filter is unset, falling
 * back to the user's match gender and the first sort option. Assigning a filter writes it to the
 * cache and records its key as loaded.
 */
package com.ralrofen.common.data

import com.google.gson.reflect.TypeToken
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.PremiumMemberFilterEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.utils.json.JsonUtil
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Serializable

class PremiumMemberFilterManager private constructor() {

    /**
     * Cache key the held filter belongs to; null until the first read or write.
     */
    private var loadedKey: String? = null

    var premiumMemberFilterEntity: PremiumMemberFilterEntity = PremiumMemberFilterEntity()
        get() {
            // Unset means both gender 0 and an empty sort key, so either one being set skips the
            // cache unless it was loaded for another user. Without a user, the empty default is
            // returned unstored and the next read tries again.
            if (loadedKey != getCacheKey() || field!!.gender == 0L && field.sortTypeEntity.key.isEmpty()) {
                loadedKey = getCacheKey()
                val filterCache = JsonUtil.fromJson(
                    CacheManager.getInstance().get(getCacheKey()) as String?,
                    PremiumMemberFilterEntity::class.java
                )
                if (filterCache == null) {
                    val currentUser = UserManager.getInstance().user
                    field = if (currentUser != null) {
                        // The default pairs the user's own match gender with the first premium
                        // option, or with an empty sort entity if no options were loaded.
                        PremiumMemberFilterEntity(
                            currentUser.matchGender,
                            if (premiumOrders.size > 0) premiumOrders[0] else FilterSortTypeEntity()
                        )
                    } else {
                        return field
                    }
                } else {
                    field = filterCache
                }
            }

            return field
        }
        set(value) {
            field = value!!
            // Recording the key lets later reads skip the cache while the same user stays logged
            // in.
            loadedKey = getCacheKey()
            CacheManager.getInstance().put(getCacheKey(), JsonUtil.toJson(value) as Serializable?)
        }


    init {
        // Loads the sort options once; the getter's default depends on them.
        getPremiumOrder(TYPE_FILTER_PREMIUM_MEMBER_ORDER)
    }

    private fun getCacheKey(): String {
        return "${KEY_CACHE_PREMIUM_MEMBER_FILTER_ENTITY}${UserManager.getInstance().user?.userId}"
    }

    /**
     * Removes only the cached copy; the held filter and loadedKey stay, so reads keep returning
     * that filter until a different cache key is in use.
     */
    fun clear() {
        CacheManager.getInstance().remove(getCacheKey())
    }

    /**
     * 获取会员排序
     */
    fun getPremiumSortList(): List<FilterSortTypeEntity> {
        // When need_top_pick is true, each call returns a new list with Top Picks first, so three
        // asset options give four entries; otherwise the shared list itself is returned, and
        // changes to it alter premiumOrders.
        return if (boolean(R.bool.need_top_pick)) {
            mutableListOf<FilterSortTypeEntity>().apply {
                add(0, FilterSortTypeEntity("Top Picks"!!, "chatted"))
                addAll(premiumOrders)
            }
        } else {
            premiumOrders
        }
    }

    companion object {
        /**
         * 会员排序的json
         */
        private const val TYPE_FILTER_PREMIUM_MEMBER_ORDER = "type_search_other_filter_advance_order.json"

        /**
         * 会员筛选的缓存
         */
        private const val KEY_CACHE_PREMIUM_MEMBER_FILTER_ENTITY = "KEY_CACHE_PREMIUM_MEMBER_FILTER_ENTITY"

        private var premiumOrders = mutableListOf<FilterSortTypeEntity>()

        @get:JvmName("instance")
        val instance by lazy { PremiumMemberFilterManager() }

        fun getInstance(): PremiumMemberFilterManager {
            return instance
        }

        private fun getPremiumOrder(typeFilterCertifiedOrder: String) {
            if (premiumOrders.isEmpty()) {
                // A null parse result leaves an empty list, and the getter's default then uses an
                // empty sort entity.
                premiumOrders = JsonUtil.fromJson(
                    getAssetsString(typeFilterCertifiedOrder),
                    object : TypeToken<MutableList<FilterSortTypeEntity>>() {}.type
                ) ?: mutableListOf()
            }
        }

        /**
         * Reads the asset line by line like the moment filter manager does, adding a newline after
         * each line.
         */
        private fun getAssetsString(fileName: String): String {
            val assetsManager = BaseApplication.gContext.assets
            val inputStream = assetsManager.open(fileName)
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            val stringBuilder = StringBuilder()
            var line: String?
            while (bufferedReader.readLine().also { line = it } != null) {
                stringBuilder.append(line).append('\n')
            }
            inputStream.close()
            inputStreamReader.close()
            bufferedReader.close()
            return stringBuilder.toString()
        }
    }

}
