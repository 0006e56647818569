/*
 * Manages two sort choices for treatment stories, a general sort and a disability sort, each
 * stored per user in CacheManager. The options for both come from two bundled JSON assets, loaded
 * into companion lists when the singleton is created. Each getter returns the in-memory choice
 * when its key is non-blank. Otherwise it tries the cache and then falls back to the first option
 * of the matching list. Setters update memory and cache together. clear() wipes both, so later
 * reads fall back again.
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

class StdTreatmentSortManager private constructor() {

    fun getSortEntity(): FilterSortTypeEntity {
        // A non-blank in-memory choice is returned as is. Otherwise the value comes from the cache
        // or from the first general option.
        return getCache(getCacheSortKey(), sortEntity)
    }

    fun setSortEntity(value: FilterSortTypeEntity) {
        // Once this value has a non-blank key, later gets return it without reading the cache.
        sortEntity = value
        CacheManager.instance.put(getCacheSortKey(), JsonUtil.toJson(value))
    }

    fun getSortDisabilityEntity(): FilterSortTypeEntity {
        return getCache(getCacheDisabilityViewKey(), sortDisabilityEntity)
    }

    fun setSortDisabilityEntity(value: FilterSortTypeEntity) {
        sortDisabilityEntity = value
        CacheManager.instance.put(getCacheDisabilityViewKey(), JsonUtil.toJson(value))
    }

    private fun getCacheSortKey(): String {
        return KEY_CACHE_SORT_ENTITY + UserManager.instance.getUser()?.userId
    }

    private fun getCacheDisabilityViewKey(): String {
        return KEY_CACHE_SORT_DISABILITY_ENTITY + UserManager.instance.getUser()?.userId
    }

    // Uses the cached value when no selection is set, otherwise the first entry of the matching list
    private fun getCache(cacheKey: String, entity: FilterSortTypeEntity): FilterSortTypeEntity {
        // The result is not stored back into the field, so while the field is blank every call
        // reads the cache again. The fallback indexes [0], so the chosen list must not be empty.
        var te = entity
        if(te.key.isEmpty()) {
            // The list is chosen by matching the key prefix. "KEY_CACHE_SORT_DISABILITY_ENTITY42"
            // does not contain "KEY_CACHE_SORT_ENTITY", because "_SORT_" is followed by
            // "DISABILITY" there, so it falls back to the disability list.
            te = JsonUtil.fromJson(
                CacheManager.instance.get(cacheKey) as String?,
                FilterSortTypeEntity::class.java
            ) ?: if (cacheKey.contains(KEY_CACHE_SORT_ENTITY)) stdOrders[0] else stdDiabilityOrders[0]
        }

        return te
    }

    fun clear() {
        // Both cache entries are removed and both fields become blank, so the next gets fall back
        // to the first option of each list.
        CacheManager.instance.remove(getCacheDisabilityViewKey())
        CacheManager.instance.remove(getCacheSortKey())
        sortEntity = FilterSortTypeEntity()
        sortDisabilityEntity = FilterSortTypeEntity()
    }

    companion object {
        private const val KEY_CACHE_SORT_ENTITY = "KEY_CACHE_SORT_ENTITY"
        private const val KEY_CACHE_SORT_DISABILITY_ENTITY = "KEY_CACHE_SORT_DISABILITY_ENTITY"

        private var stdOrders: MutableList<FilterSortTypeEntity> = mutableListOf()
        private var stdDiabilityOrders: MutableList<FilterSortTypeEntity> = mutableListOf()

        private const val TYPE_JSON = "type_sort_treatment_story.json"
        private const val TYPE_JSON_DISABILITY = "type_sort_treatment_story_disability.json"

        @get:JvmName("instance")
        val instance: StdTreatmentSortManager by lazy {
            StdTreatmentSortManager()
        }
        fun getInstance() = instance

        private fun getCertifiedOrder() {
            // Each list is loaded only while empty, and use closes the reader after readText. A
            // null parse becomes an empty list.
            if (stdOrders.isEmpty()) {
                val type = object : TypeToken<MutableList<FilterSortTypeEntity>>() {}.type
                stdOrders = JsonUtil.fromJson<MutableList<FilterSortTypeEntity>>(
                    BaseApplication.gContext.assets
                        .open(TYPE_JSON)
                        .bufferedReader().use { it.readText() },
                    type
                ) ?: mutableListOf()
            }

            if (stdDiabilityOrders.isEmpty()) {
                val type = object : TypeToken<MutableList<FilterSortTypeEntity>>() {}.type
                stdDiabilityOrders = JsonUtil.fromJson<MutableList<FilterSortTypeEntity>>(
                    BaseApplication.gContext.assets
                        .open(TYPE_JSON_DISABILITY)
                        .bufferedReader().use { it.readText() },
                    type
                ) ?: mutableListOf()
            }
        }
    }

    init {
        getCertifiedOrder()
    }

    fun getStdFrequencySortList(): MutableList<FilterSortTypeEntity> {
        return stdOrders
    }

    fun getStdDisabilitySortSortList(): MutableList<FilterSortTypeEntity> {
        return stdDiabilityOrders
    }

    @Throws(IOException::class)
    fun getDisabilityTypeList(): TypeEntityList {
        // This re-reads the disability asset on each call, parsing it as TypeEntity rather than
        // FilterSortTypeEntity, and wraps the result as a non-binary TypeEntityList.
        val jsonString = BaseApplication.gContext.assets.open("type_sort_treatment_story_disability.json")
            .bufferedReader().use { it.readText() }
        val type = object : TypeToken<MutableList<TypeEntity>>() {}.type
        val disabilityList = JsonUtil.fromJson<MutableList<TypeEntity>>(
            jsonString,
            type
        ) ?: mutableListOf()
        return TypeEntityList().apply {
            isBinary = false
            data = disabilityList
        }
    }

    fun getDisplayName(value: String): String {
        // Looks up the disability option whose value matches and returns its key. It returns an
        // empty string when no option matches.
        return stdDiabilityOrders.find { it.value == value }?.key ?: ""
    }

    /**
     * A blank key here means no choice has been set, and getCache reads that as a signal to go to
     * the cache.
     */
    private var sortEntity: FilterSortTypeEntity = FilterSortTypeEntity()

    private var sortDisabilityEntity: FilterSortTypeEntity = FilterSortTypeEntity()
}
