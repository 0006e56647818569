/*
 * Configures the shared polymeric filter for the dating gallery, giving its sort-type JSON file
 * name and cache key, without gender.
 */
package com.ralrofen.module_center.datinggallery

import com.ralrofen.common.data.BasePolymericFilter

class DatingGalleryFilter : BasePolymericFilter() {
    override fun typeJson(): String = "type_sort_dating_gallery.json"

    override fun cacheKey(): String = "KEY_CACHE_DATING_GALLERY_ENTITY"

    override fun hasGender(): Boolean = false
}
