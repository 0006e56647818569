/*
 * Keeps two per-user sort selections, a general sort and a disability sort, each cached as JSON
 * under a key that ends with the current user's id. Both option lists are parsed once from asset
 * JSON files into companion lists shared by every instance, and the init block fills them before
 * any property is read. Reading a selection falls back from the held value to the cached JSON to
 * the first option of the matching list, while assigning one writes it to the cache. The
 * disability asset is also read on demand as a separate type list, and disability option values
 * map back to their keys.
 */
package com.ralrofen.common.data

import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.utils.json.JsonUtil
import java.io.IOException
import java.io.Serializable

class InspirationalSortManager {

    init {
        // Fills the shared option lists before the getters below can fall back to their first
        // entries.
        getCertifiedOrder()
    }

    /**
     * The getter never stores what it reads, so while the field's key is empty every read goes
     * back to the cache; once a value with a non-empty key is assigned, it is returned without
     * looking at the cache.
     */
    var sortEntity = FilterSortTypeEntity()
        get() = getCache(getCacheSortKey(), field!!)
        set(value) {
            field = value
            // Saved as a JSON string so getCache can parse it back with JsonUtil.
            CacheManager.getInstance().put(getCacheSortKey(), JsonUtil.toJson(value!!) as Serializable?)
        }
    var sortDisabilityEntity = FilterSortTypeEntity()
        get() = getCache(getCacheDisabilityViewKey(), field!!)
        set(value) {
            field = value
            CacheManager.getInstance().put(
                getCacheDisabilityViewKey(),
                JsonUtil.toJson(value!!) as Serializable?
            )
        }

    private fun getCacheSortKey(): String {
        // With no logged-in user the template appends the text "null", so all such reads and
        // writes share one key.
        return "${SORT_CACHE_KEY}${UserManager.getInstance().user?.userId}"
    }

    private fun getCacheDisabilityViewKey(): String {
        return "${SORT_DISABILITY_CACHE_KEY}${UserManager.getInstance().user?.userId}"
    }

    /**
     * Precedence is a held value with a non-empty key, then the cached JSON, then the first entry
     * of the list that matches the cache key.
     */
    private fun getCache(cacheKey: String, defValue: FilterSortTypeEntity): FilterSortTypeEntity {
        if (defValue.key.isNotEmpty()) {
            return defValue
        }
        val value = JsonUtil.fromJson(
            CacheManager.getInstance().get(cacheKey) as String?,
            FilterSortTypeEntity::class.java
        )
        // The disability key does not contain SORT_CACHE_KEY as a substring, so this check tells
        // the two keys apart.
        return value ?: if (cacheKey.contains(SORT_CACHE_KEY)) {
            stdOrders[0]
        } else stdDisabilityOrders[0]
    }

    /**
     * Removes only the current user's cached choices; values already held in the properties stay
     * and are still returned while their keys are non-empty.
     */
    fun clear() {
        CacheManager.getInstance().remove(getCacheDisabilityViewKey())
        CacheManager.getInstance().remove(getCacheSortKey())
    }

    /**
     * 排序列表
     */
    fun getStdFrequencySortList(): List<FilterSortTypeEntity> {
        return stdOrders
    }

    fun getStdDisabilitySortSortList(): List<FilterSortTypeEntity> {
        return stdDisabilityOrders
    }

    /**
     * 残疾类型
     */
    @Throws(IOException::class)
    fun getDisabilityTypeList(): TypeEntityList {
        // Reads the same asset as the disability sort options but parses it as TypeEntity items; a
        // null parse result gives an empty list, while a missing asset throws IOException.
        val inputStream = BaseApplication.gContext.assets.open(TYPE_JSON_DISABILITY)
        val jsonStr = inputStream.reader().buffered().use { it.readText() }
        val data = JsonUtil.fromJson<List<TypeEntity>>(jsonStr, object : TypeToken<List<TypeEntity>>() {}.type)
            ?: ArrayList<TypeEntity>()
        return TypeEntityList().apply {
            this.data = data.toMutableList()
            this.isBinary = false
        }
    }

    /**
     * 返回key
     */
    fun getDisplayName(value: String): String {
        // Returns the key of the first disability option whose value equals the argument, or an
        // empty string when none matches.
        return stdDisabilityOrders.firstOrNull { value == it.value }?.key ?: ""
    }

    companion object {
        /**
         * 选择的排序的缓存key
         */
        private const val SORT_CACHE_KEY = "KEY_CACHE_INSPIRATIONAL_SORT_ENTITY"

        /**
         * 排序类型json
         */
        private const val TYPE_JSON = "type_sort_inspirational_story.json"

        /**
         * 残疾类型
         */
        private const val TYPE_JSON_DISABILITY = "type_sort_treatment_story_disability.json"

        /**
         * 选择的残疾类型查看的缓存key
         */
        private const val SORT_DISABILITY_CACHE_KEY = "KEY_CACHE_INSPIRATIONAL_SORT_DISABILITY_ENTITY"

        /**
         * 排序
         */
        private var stdOrders = mutableListOf<FilterSortTypeEntity>()

        /**
         * 残疾类型排序
         */
        private var stdDisabilityOrders = mutableListOf<FilterSortTypeEntity>()

        @get:JvmName("instance")
        val instance by lazy { InspirationalSortManager() }

        fun getInstance(): InspirationalSortManager {
            return instance
        }

        /**
         * Each list is loaded only while empty, so repeated calls reuse the parsed lists; an asset
         * that parses to null leaves its list empty and the next call reads it again.
         */
        private fun getCertifiedOrder() {
            if (stdOrders.isEmpty()) {
                val inputStream = BaseApplication.gContext.assets.open(TYPE_JSON)
                val jsonStr = inputStream.reader().buffered().use { it.readText() }
                stdOrders = JsonUtil.fromJson(
                    jsonStr,
                    object :
                        TypeToken<List<FilterSortTypeEntity>>() {}.type
                ) ?: mutableListOf()
            }
            if (stdDisabilityOrders.isEmpty()) {
                val inputStream = BaseApplication.gContext.assets.open(TYPE_JSON_DISABILITY)
                val jsonStr = inputStream.reader().buffered().use { it.readText() }
                stdDisabilityOrders = JsonUtil.fromJson(
                    jsonStr,
                    object :
                        TypeToken<List<FilterSortTypeEntity>>() {}.type
                ) ?: mutableListOf()
            }
        }

    }

}
