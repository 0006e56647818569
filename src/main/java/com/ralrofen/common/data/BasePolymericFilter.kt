/*
 * Loads a list of sort options from an asset JSON file named by the subclass, can splice in gender
 * options from the type config, and remembers each user's chosen option in the cache. Construction
 * fills sortOrders and then calls onFilterLoaded. defaultFilter returns the saved choice after
 * checking it against the list, and saveFilter stores a new choice in memory and in the cache.
 */
package com.ralrofen.common.data

import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.utils.json.JsonUtil

abstract class BasePolymericFilter {

    /**
     * Declared above the init block, so it is already an empty list when getSortOrder runs during
     * construction.
     */
    protected var sortOrders: MutableList<FilterSortTypeEntity> = mutableListOf()

    init {
        // Runs inside the base constructor, so subclass overrides of typeJson, hasGender and
        // onFilterLoaded are called before any subclass property initializers have run.
        getSortOrder()
    }

    private fun getSortOrder() {
        if (sortOrders.isEmpty()) {
            val json = BaseApplication.gContext.assets.open(typeJson()).bufferedReader().use {
                it.readText()
            }
            JsonUtil.fromJson<MutableList<FilterSortTypeEntity>>(
                json,
                object : TypeToken<List<FilterSortTypeEntity>>() {}.type
            )?.let { data ->
                sortOrders = data
            } ?: run {
                // A null parse result leaves the list empty.
                sortOrders = mutableListOf()
            }

            if (hasGender()) {
                // Each type-config entry becomes a gender option whose key is the map key as text
                // and whose value is the map value passed through genderToPlural. If no entry has
                // priority 0, the block is appended at the end; with priorities [1, 0, 2] it goes
                // in at index 1.
                val match: MutableList<FilterSortTypeEntity> = mutableListOf()
                TypeConfig.instance.typeMatchGender
                    .data
                    .forEach { map ->
                        FilterSortTypeEntity(
                            value = map.value.genderToPlural(),
                            key = map.key.toString(),
                            isGender = true,
                        ).let { data ->
                            match.add(data)
                        }
                    }
                // gender entries go in front of the first entry with priority 0
                sortOrders.indexOfFirst { it.priority == 0 }.let { index ->
                    sortOrders.addAll(if (index < 0) sortOrders.size else index, match)
                }
            }
        }
        // Called whether or not the list was just loaded, so subclasses can prune it.
        onFilterLoaded()
    }

    fun addFilter(data: FilterSortTypeEntity) {
        sortOrders.add(data)
    }

    fun addFilter(index: Int, data: FilterSortTypeEntity) {
        sortOrders.add(index, data)
    }

    open fun filterData() = sortOrders

    open fun defaultFilter() = getSortEntity()

    open fun saveFilter(filter: FilterSortTypeEntity) {
        setSortEntity(filter)
    }

    protected abstract fun hasGender(): Boolean

    protected open fun onFilterLoaded() {}


    /**
     * An empty key and an empty value mean no choice is held in memory yet.
     */
    private var sortEntity = FilterSortTypeEntity()

    /**
     * Scopes the cache to each user by appending the user id; with no user, the template writes
     * the text null.
     */
    private fun getCacheSortKey() = "${cacheKey()}${UserManager.instance.getUser()?.userId}"

    private fun getSortEntity(): FilterSortTypeEntity {
        if (sortEntity.value.isEmpty() && sortEntity.key.isEmpty()) {
            // The cached result is not stored in sortEntity, so each call reads the cache again
            // until saveFilter sets a value.
            return getCache(getCacheSortKey(), sortEntity)
        }
        return sortEntity
    }

    private fun setSortEntity(value: FilterSortTypeEntity) {
        sortEntity = value
        CacheManager.instance.put(
            key = getCacheSortKey(),
            value = JsonUtil.toJson(value)
        )
    }

    private fun getCache(
        cacheKey: String,
        entity: FilterSortTypeEntity
    ): FilterSortTypeEntity {
        val sb = StringBuilder()
        var has = false
        if (entity.key.isEmpty()) {
            (CacheManager.instance.get(cacheKey) as String?)?.let {
                if (it.isNotEmpty()) {
                    has = true
                    sb.append(it)
                }
            }
        }
        if (has) {
            var cacheEntity = JsonUtil.fromJson(
                sb.toString(),
                FilterSortTypeEntity::class.java
            )!!
            // a cached filter that is no longer offered, or needs gold the user lacks, falls back to the default
            if (checkFilter(cacheEntity)) {
                // The force unwrap requires a logged-in user whenever the cached option is
                // gold-only.
                if (cacheEntity.needGold && !UserManager.instance.getUser()!!.isGold) {
                    cacheEntity = findDefault()
                }
            } else {
                cacheEntity = findDefault()
            }
            return cacheEntity
        }
        return findDefault()
    }

    /**
     * Matches on key and value together, so an option whose value has changed no longer counts as
     * offered.
     */
    private fun checkFilter(filter: FilterSortTypeEntity) =
        sortOrders.firstOrNull {
            filter.key == it.key && filter.value == it.value
        } != null

    private fun findDefault(): FilterSortTypeEntity {
        // With no entry flagged as default, this requires sortOrders to be non-empty.
        return sortOrders.firstOrNull { it.isDefault } ?: sortOrders[0]
    }

    protected abstract fun cacheKey(): String

    protected abstract fun typeJson(): String

    fun clear() {
        // Only the cached copy is removed; sortEntity in memory keeps its value.
        CacheManager.instance.remove(getCacheSortKey())
    }

    companion object {
        const val KEY_PREMIUM_DIVIDING = "KEY_PREMIUM_DIVIDING"
    }
}
