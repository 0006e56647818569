/*
 * Configures the quotes filter with its own JSON sort definition and cache key, and turns the
 * gender filter on.
 */
package com.ralrofen.module_center.quotes

import com.ralrofen.common.data.BasePolymericFilter

class QuotesFilter : BasePolymericFilter() {

    override fun typeJson(): String {
        return "type_sort_quotes.json"
    }

    override fun cacheKey(): String {
        return "KEY_CACHE_TYPE_SORT_QUOTES_ENTITY"
    }

    override fun hasGender(): Boolean {
        return true
    }

}
