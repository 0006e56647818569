/*
 * Sort-option filter for blogs, read from its own asset file with no gender options and exposed as
 * one lazily built shared instance.
 */
package com.ralrofen.common.data

import com.ralrofen.common.R
import com.ralrofen.libs.extend.boolean

class BlogFilterManager : BasePolymericFilter() {
    override fun typeJson() = "type_blog_filter_advance_order.json"

    override fun cacheKey() = "KEY_CACHE_BLOG_FILTER_ENTITY_NEW"

    override fun hasGender() = false

    override fun onFilterLoaded() {
        super.onFilterLoaded()
        // When the has_blog_follow resource is false, the first option whose key equals Following,
        // ignoring case, is dropped.
        if (boolean(R.bool.has_blog_follow).not()) {
            sortOrders.firstOrNull {
                it.key.equals("Following", true)
            }?.let {
                sortOrders.remove(it)
            }
        }
    }

    companion object {
        @get:JvmName("instance")
        val instance: BlogFilterManager by lazy { BlogFilterManager() }
        fun getInstance() = instance
    }
}
