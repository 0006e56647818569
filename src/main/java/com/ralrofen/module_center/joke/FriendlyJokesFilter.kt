/*
 * Builds the sort and filter choices for the joke list and remembers the one the user picked, per
 * user, in CacheManager as JSON. The init block fills sortOrders before the sortEntity initializer
 * runs, so the fallbacks in getCache always have entries to use. saveFilter writes through the
 * sortEntity setter, and defaultFilter reads back the stored choice, the cached choice or the
 * default entry.
 */
package com.ralrofen.module_center.joke

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.utils.json.JsonUtil

class FriendlyJokesFilter {

    private val sortOrders = mutableListOf<FilterSortTypeEntity>()

    init {
        getSortOrder()
    }

    /**
     * The guard keeps the list from being built twice: Newest first and marked as default, then
     * Most Popular, then one entry per gender, then My Post.
     */
    private fun getSortOrder() {
        if (sortOrders.isEmpty()) {
            val gereseCategorys =
                TypeConfig.getInstance().typeGender.data.map { gender ->
                    FilterSortTypeEntity(
                        gender.value.genderToPlural(),
                        gender.key.toString(),
                        false,
                        false,
                        true
                    )
                }
            sortOrders.add(FilterSortTypeEntity("Newest", "filter[time]", true))
            sortOrders.add(FilterSortTypeEntity("Most Popular", "filter[likes]"))
            sortOrders.addAll(changeFilterSort(gereseCategorys))
            sortOrders.add(FilterSortTypeEntity("My Post","profId"))
        }
    }

    /**
     * Keeps the original order but moves Men and Women to the end. For example, keys Men, Other,
     * Women become Other, Men, Women.
     */
    private fun changeFilterSort(entityList: List<FilterSortTypeEntity>): List<FilterSortTypeEntity> {
        val oldFilters = mutableListOf<FilterSortTypeEntity>()
        val filters = mutableListOf<FilterSortTypeEntity>()
        entityList.forEach {
            if (it.key == "Men" || it.key == "Women") {
                oldFilters.add(it)
            } else {
                filters.add(it)
            }
        }
        filters.addAll(oldFilters)
        return filters
    }

    fun filterData(): List<FilterSortTypeEntity> {
        return sortOrders
    }

    fun defaultFilter() = sortEntity

    fun saveFilter(filter: FilterSortTypeEntity) {
        sortEntity = filter
    }

    /**
     * The key includes the current user's id, so each user keeps a separate choice, and a missing
     * user ends the key in "null".
     */
    private val cacheSortKey: String
        get() {
            val currentUser = UserManager.getInstance().user
            return "KEY_CACHE_JOKES_ENTITY${currentUser?.userId}"
        }

    /**
     * While nothing has been saved, each read deserializes the cache again, because the getter
     * does not store the result in the field.
     */
    private var sortEntity: FilterSortTypeEntity = FilterSortTypeEntity()
        get() = if (field.key.isEmpty()) getCache(cacheSortKey, field) else field
        set(value) {
            field = value
            val json = JsonUtil.toJson(value)
            CacheManager.getInstance().put(cacheSortKey, json)
        }

    /**
     * Falls back to the entry marked isDefault, or else the first entry, when the cache holds no
     * parseable JSON.
     */
    private fun getCache(cacheKey: String, entity: FilterSortTypeEntity): FilterSortTypeEntity {
        if (entity.key.isNotEmpty()) {
            return sortOrders.firstOrNull {
                it.isDefault
            } ?: sortOrders[0]
        }
        return JsonUtil.fromJson(
            (CacheManager.getInstance().get(cacheKey) as String?),
            FilterSortTypeEntity::class.java
        ) ?: (sortOrders.firstOrNull {
            it.isDefault
        } ?: sortOrders[0])
    }

    /**
     * Removes only the cached JSON; a choice already saved in this instance stays in effect.
     */
    fun clear() {
        CacheManager.getInstance().remove(cacheSortKey)
    }
}
