/*
 * Configures the shared polymeric filter with its own sort JSON asset and cache key, and no gender
 * option.
 */
package com.ralrofen.module_center.experience

import com.ralrofen.common.data.BasePolymericFilter

class MyExperienceFilter : BasePolymericFilter() {
    override fun typeJson(): String = "type_sort_my_experience.json"
    override fun cacheKey(): String = "KEY_CACHE_MY_EXPERIENCE_ENTITY"
    override fun hasGender(): Boolean = false
}
