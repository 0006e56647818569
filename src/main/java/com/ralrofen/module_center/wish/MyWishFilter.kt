/*
 * Gives BasePolymericFilter its JSON asset name and cache key, and sets the gender flag to true.
 */
package com.ralrofen.module_center.wish

import com.ralrofen.common.data.BasePolymericFilter

class MyWishFilter : BasePolymericFilter() {

    override fun typeJson(): String  = "type_sort_my_wish.json"

    override fun cacheKey(): String = "KEY_CACHE_MY_WISH_ENTITY"

    override fun hasGender(): Boolean  =true

}
