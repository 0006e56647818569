/*
 * Holds the current user's moment filter, cached as JSON under a key that ends with the user id,
 * together with the list of moment sort options. The sort options combine fixed and gender-based
 * entries built from the match-gender config with advanced options parsed once from an asset into
 * a companion list. The filter getter remembers which cache key it loaded for, so a change of user
 * triggers a reload, and a missing cache entry is replaced by a default derived from the user's
 * match gender or the first sort option. The setter writes through to the cache and marks the key
 * as loaded.
 */
package com.ralrofen.common.data

import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.MomentFilterEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.utils.json.JsonUtil
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Serializable

class MomentFilterManager private constructor() {

    /**
     * Cache key the held filter was read or written for; a mismatch with getCacheKey makes the
     * getter reload.
     */
    private var loadedKey: String? = null

    /**
     * An empty sort key, or one loaded for another user, means unset. The cache is tried first,
     * then a default built from the user's match gender. With no user, the default is returned
     * without being stored, so the next read tries again.
     */
    var momentFilerEntity: MomentFilterEntity = MomentFilterEntity()
        get() {
            // getCacheKey is evaluated on each read, so a change of logged-in user between reads
            // is noticed here.
            if (loadedKey != getCacheKey() || field!!.sortTypeEntity.key.isEmpty()) {
                loadedKey = getCacheKey()
                val filterCache = JsonUtil.fromJson(
                    CacheManager.getInstance().get(getCacheKey()) as String?,
                    MomentFilterEntity::class.java
                )
                if (filterCache == null) {
                    val currentUser = UserManager.getInstance().user
                    field = if (currentUser != null) {
                        // Values listed for the user's match gender; only the first is used for
                        // the default filter.
                        val sexOrder =
                            TypeConfig.getInstance().typeMatchGender.getValueListByKey(currentUser.matchGender)
                        if (sexOrder.isNotEmpty()) {
                            // The matching config entry supplies the key for the "gender:"
                            // parameter; if none matches, the template writes "gender:null".
                            val find =
                                TypeConfig.getInstance().typeMatchGender.data.find { it.value == sexOrder[0] }
                            MomentFilterEntity(
                                FilterSortTypeEntity(
                                    sexOrder[0],
                                    "gender:${find?.key}"
                                )
                            )
                        } else {
                            // momentOrders is only filled by getMomentSortList, so before that has
                            // been called this falls back to an empty entity.
                            MomentFilterEntity(if (momentOrders.size > 0) momentOrders[0] else FilterSortTypeEntity())
                        }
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
            // Marking the key as loaded lets the getter return this value without reading the
            // cache again.
            loadedKey = getCacheKey()
            CacheManager.getInstance().put(getCacheKey(), JsonUtil.toJson(value) as Serializable?)
        }


    init {
        // Loads only the advanced options; the gender-based options are added on the first
        // getMomentSortList call.
        getMomentOrder(TYPE_FILTER_MOMENT_ORDER)
    }

    private fun getCacheKey(): String {
        return "${KEY_CACHE_MOMENT_FILTER_ENTITY}${UserManager.getInstance().user?.userId}"
    }

    fun clear() {
        CacheManager.getInstance().remove(getCacheKey())
    }

    /**
     * 获取时刻排序
     */
    fun getMomentSortList(): List<FilterSortTypeEntity> {
        // Built once and shared, so later changes to the match-gender config do not show up here;
        // with two config genders the order is Nearest, Newest, the two gender entries, then the
        // asset options.
        if (momentOrders.isEmpty()) {
            momentOrders.addAll(getGenderSortList())
            momentOrders.addAll(momentAdvanceOrders)
        }
        return momentOrders
    }

    private fun getGenderSortList(): List<FilterSortTypeEntity> {
        return mutableListOf<FilterSortTypeEntity>().apply {
            add(FilterSortTypeEntity("Nearest"!!, ""))
            add(FilterSortTypeEntity("Newest"!!, "filter[time]:1"))
            TypeConfig.getInstance().typeMatchGender.data.forEach { item ->
                add(FilterSortTypeEntity(item.value.genderToPlural(), "gender:${item.key}"))
            }
        }.distinctBy { it.key }.toMutableList()
    }

    companion object {
        /**
         * 头部排序的时刻的json
         */
        private const val TYPE_FILTER_MOMENT_ORDER = "type_moment_filter_advance_order.json"

        /**
         * 参数排序的缓存
         */
        private const val KEY_CACHE_MOMENT_FILTER_ENTITY = "KEY_CACHE_MOMENT_FILTER_ENTITY"

        /**
         * A fixed list filled in place by getMomentSortList and shared by every instance.
         */
        private val momentOrders = mutableListOf<FilterSortTypeEntity>()

        private var momentAdvanceOrders = mutableListOf<FilterSortTypeEntity>()

        @get:JvmName("instance")
        private val instance by lazy { MomentFilterManager() }

        fun getInstance(): MomentFilterManager {
            return instance
        }

        private fun getMomentOrder(momentOrderPath: String) {
            if (momentAdvanceOrders.isEmpty()) {
                // Parsed only while empty; a null parse result becomes an empty list, so a later
                // call would read the asset again.
                momentAdvanceOrders = JsonUtil.fromJson(
                    getAssetsString(momentOrderPath),
                    object : TypeToken<MutableList<FilterSortTypeEntity>>() {}.type
                ) ?: mutableListOf()
            }
        }

        /**
         * Reads the asset line by line and appends a newline after each line, so non-empty text
         * always ends with a newline.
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
