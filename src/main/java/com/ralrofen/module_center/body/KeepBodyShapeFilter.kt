/*
 * Supplies the keep-body-shape sort settings to the shared polymeric filter base: a JSON file
 * name, a cache key and a gender flag.
 */
package com.ralrofen.module_center.body

import com.ralrofen.common.R
import com.ralrofen.common.data.BasePolymericFilter
import com.ralrofen.libs.extend.string

class KeepBodyShapeFilter: BasePolymericFilter() {
    override fun typeJson(): String {
        return "type_sort_keep_body_shape.json"
    }

    override fun cacheKey(): String {
        return "KEY_CACHE_KEEP_BODY_ENTITY"
    }

    /**
     * This is false only when the app short name equals "bc", ignoring case.
     */
    override fun hasGender(): Boolean {
       return !R.string.app_short_name.string().equals("bc", ignoreCase = true)
    }

}
