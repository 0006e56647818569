/*
 * Supplies the pet feed's sort-and-filter setup by pointing the base filter at its own JSON
 * definition and cache key. After loading, it splices one entry per configured gender into the
 * sort orders, just ahead of the first priority-0 entry. It also reports that there is no separate
 * gender filter.
 */
package com.ralrofen.module_center.pet

import com.ralrofen.common.data.BasePolymericFilter
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.extend.genderToUnsigned

class PetFeedFilter : BasePolymericFilter() {

    override fun typeJson(): String {
        return "type_sort_pet_feed.json"
    }

    override fun cacheKey(): String {
        return "KEY_CACHE_PET_FEED"
    }

    override fun onFilterLoaded() {
        super.onFilterLoaded()
        val entities = mutableListOf<FilterSortTypeEntity>()
        TypeConfig.getInstance().typeGender.data.forEach {
            entities.add(
                FilterSortTypeEntity(
                    key = it.value.genderToPlural(),
                    value = it.value.genderToPlural().genderToUnsigned(),
                    false,
                    false,
                    true
                )
            )
        }
        // Gender entries go in front of the first sort order with priority 0
        val index = sortOrders.indexOfFirst { it.priority == 0 }
        // At least one sort order must have priority 0. Otherwise indexOfFirst returns -1 and
        // addAll throws IndexOutOfBoundsException.
        sortOrders.addAll(index, entities)
    }

    override fun hasGender(): Boolean {
        return false
    }
}
