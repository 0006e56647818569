/*
 * Sets up the shared filter for this screen: it reads sort options from the named JSON file,
 * caches under its own key, and turns off gender filtering.
 */
package com.ralrofen.module_center.showoff

import com.ralrofen.common.data.BasePolymericFilter

class ShowOffYourPicsFilter : BasePolymericFilter() {
    override fun typeJson() = "type_sort_show_off_your_pics.json"
    override fun cacheKey() = "KEY_CACHE_SHOW_OFF_YOUR_PICS"
    override fun hasGender() = false

}
