/*
 * Singleton that loads the contact sort options once from an asset JSON and keeps them in a shared
 * list. It also holds two selected sort entities per user. These are held in memory and written to
 * CacheManager under keys ending in the user id. Their getters read the cache while the in-memory
 * entity still has an empty key.
 */
package com.ralrofen.contact.sort

import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.utils.json.JsonUtil

class ContactSortManager private constructor() {

    companion object {
        @get:JvmName("instance")
        val instance: ContactSortManager by lazy() { ContactSortManager() }

        fun getInstance() = instance

        private const val LIKE_CACHE_KEY = "KEY_CACHE_CONTACT_LIKE_ENTITY" //缓存引用key
        private const val VIEW_CACHE_KEY = "KEY_CACHE_CONTACT_VIEW_ENTITY" //缓存浏览key

        private const val TYPE_JSON = "type_sort_contacts.json"

        /**
         * 浏览赞赏认证排序
         */
        private var contactOrders: MutableList<FilterSortTypeEntity> = mutableListOf()

        private lateinit var mostViewEntity: FilterSortTypeEntity


        /**
         * Parses the asset only while the list is empty, so later instances reuse it.
         */
        private fun getCertifiedOrder() {
            if (contactOrders.isEmpty()) {
                val str = BaseApplication.gContext.assets.open(TYPE_JSON)
                    .bufferedReader()
                    .use {
                        it.readText()
                    }
                val type = object : TypeToken<MutableList<FilterSortTypeEntity>>() {}.type
                // If parsing yields null, the list becomes empty.
                contactOrders = JsonUtil.fromJson( str, type) ?: mutableListOf()
            }
            // Assumes the list holds at least three options. The third one is kept so it can be
            // taken out and put back later.
            mostViewEntity = contactOrders[2]
        }
    }

    init {
        getCertifiedOrder()
    }

    /**
     * Each user has their own key, so after the user changes a different cache entry is read.
     */
    private fun getCacheLikeKey(): String {
        val user = UserManager.instance.getUser()
        return "${LIKE_CACHE_KEY}${user?.userId}"
    }

    private fun getCacheViewKey(): String {
        val user = UserManager.instance.getUser()
        return "${VIEW_CACHE_KEY}${user?.userId}"
    }

    private fun getCache(cacheKey: String, entity: FilterSortTypeEntity): FilterSortTypeEntity {
        // An empty key means nothing has been set in memory, so the cached JSON is used. If there
        // is no cached value, a default entity is returned.
        return if (entity.key.isEmpty()) {
            JsonUtil.fromJson(CacheManager.instance.get(cacheKey) as String?,  FilterSortTypeEntity::class.java) ?: FilterSortTypeEntity()
        } else {
            entity
        }
    }

    /**
     * 对方入你赞赏的集合
     */
    var contactLikeEntity = FilterSortTypeEntity()
        get() = getCache(getCacheLikeKey(), field)
        set(value) {
            field = value
            CacheManager.instance.put(getCacheLikeKey(), JsonUtil.toJson(value))
        }
    /**
     * 自己赞赏入对方的集合
     */
     var contactViewEntity = FilterSortTypeEntity()
        get() = getCache(getCacheViewKey(), field)
        set(value) {
            field = value
            CacheManager.instance.put(getCacheViewKey(), JsonUtil.toJson(value))
        }

    /**
     * The setters first write default JSON to the cache, and then both entries are removed.
     */
    fun clear() {
        contactViewEntity = FilterSortTypeEntity()
        contactLikeEntity = FilterSortTypeEntity()
        CacheManager.instance.remove(getCacheViewKey())
        CacheManager.instance.remove(getCacheLikeKey())
    }
    /**
     * 联系人赞赏认证列表排序
     */
    fun getContactSortList(isLikeMe:Boolean):List<FilterSortTypeEntity> {
        // Changes the shared list in place and returns that same list. When isLikeMe is true, the
        // third option is left out.
        if (isLikeMe) {
            contactOrders.remove(mostViewEntity)
        } else {
            if (!contactOrders.contains(mostViewEntity)) {
                // Putting it back at index 2 restores its original position.
                contactOrders.add(2,mostViewEntity)
            }
        }
        return contactOrders
    }

}
