/*
 * Configures the shared polymeric filter for business careers, giving its sort-type JSON file name
 * and cache key, with gender enabled.
 */
package com.ralrofen.module_center.careerlist

import com.ralrofen.common.data.BasePolymericFilter

class BusinessCareerFilter : BasePolymericFilter() {
    override fun typeJson(): String = "type_sort_business_career.json"
    override fun cacheKey(): String = "KEY_CACHE_BUSINESS_CAREER_ENTITY"
    override fun hasGender(): Boolean = true
}
