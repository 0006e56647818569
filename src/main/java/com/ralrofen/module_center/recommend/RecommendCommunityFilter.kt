/*
 * Supplies a BasePolymericFilter subclass with a JSON file name, a cache key, and hasGender
 * returning true.
 */
package com.ralrofen.module_center.recommend

import com.ralrofen.common.data.BasePolymericFilter

class RecommendCommunityFilter : BasePolymericFilter() {
    override fun typeJson(): String = "type_sort_recommend_community.json"

    override fun cacheKey(): String = "KEY_CACHE_RECOMMEND_COMMUNITY_ENTITY"

    override fun hasGender(): Boolean = true
}
