/*
 * Holds the user's certified-search filter, a gender plus a sort option, cached per user. The sort
 * options are read once from an asset file into a companion list at construction. The getter of
 * certifiedFilterEntity reloads from the cache whenever the current user's cache key differs from
 * the one last loaded, and otherwise falls back to the user's match gender with the first option.
 * The setter writes each new value through to the cache.
 */
package com.ralrofen.common.data

import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.entity.CertifiedFilterEntity
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.utils.json.JsonUtil
import java.io.BufferedReader
import java.io.InputStreamReader

class CertifiedFilterManager private constructor() {

    /**
     * The cache key the current field was loaded or saved under; a different key, such as after a
     * user switch, forces a reload.
     */
    private var loadedKey: String? = null

    var certifiedFilterEntity: CertifiedFilterEntity = CertifiedFilterEntity()
        get() {
            // Zero gender with an empty sort key, or another user's key, marks an entity not yet
            // loaded; the cache is tried first, then the user's match gender with the first
            // certified order.
            if (loadedKey != getCacheKey() || field.gender == 0L && field.sortTypeEntity.key.isEmpty()) {
                // Set before the lookup, so a failed load is not retried for this key unless the
                // field still has zero gender and an empty sort key.
                loadedKey = getCacheKey()
                JsonUtil.fromJson(
                    CacheManager.instance.get(getCacheKey()) as String?,
                    CertifiedFilterEntity::class.java
                )?.apply {
                    field = this
                } ?: run {
                    // With no logged-in user, neither branch assigns, and the previous value is
                    // returned.
                    UserManager.instance.getUser()?.also { user ->
                        field = CertifiedFilterEntity(
                            user.matchGender,
                            if (certifiedOrders.isNotEmpty()) certifiedOrders[0] else FilterSortTypeEntity()
                        )
                    }
                }
            }
            return field
        }
        set(value) {
            field = value
            // Marks the new value as belonging to the current key, so the next get does not
            // replace it from the cache.
            loadedKey = getCacheKey()
            CacheManager.instance.put(
                key = getCacheKey(),
                value = JsonUtil.toJson(value)
            )
        }

    private fun getCacheKey(): String {
        // With no user, the template appends the text null, so all logged-out access shares one
        // key.
        return "KEY_CACHE_CERTIFIED_FILTER_ENTITY${UserManager.instance.getUser()?.userId}"
    }

    fun clear() {
        // Leaves the in-memory field and loadedKey as they are, so the next get returns the old
        // value until the user key changes.
        CacheManager.instance.remove(getCacheKey())
    }

    companion object {

        @get:JvmName("instance")
        val instance: CertifiedFilterManager by lazy { CertifiedFilterManager() }
        fun getInstance() = instance

        private const val TYPE_FILTER_CERTIFIED_ORDER = "type_search_other_filter_advance_order.json"

        /**
         * Companion state shared by every instance; it is filled only while empty, so an empty or
         * failed parse lets a later construction try again.
         */
        private var certifiedOrders: List<FilterSortTypeEntity> = listOf()

        private fun getCertifiedOrder(typeFilterCertifiedOrder: String) {
            if (certifiedOrders.isEmpty()) {
                JsonUtil.fromJson<List<FilterSortTypeEntity>>(
                    getAssetsString(typeFilterCertifiedOrder),
                    object : TypeToken<List<FilterSortTypeEntity>>() {}.type
                )?.let {
                    certifiedOrders = it
                }
            }
        }

        private fun getAssetsString(fileName: String): String {
            val stringBuilder = StringBuilder()
            BaseApplication.gContext.assets.open(fileName).use { inputStream ->
                InputStreamReader(inputStream).use { inputStreamReader ->
                    BufferedReader(inputStreamReader).use {
                        var line = it.readLine()
                        while (line != null) {
                            // Every line, including the last, is followed by a newline.
                            stringBuilder.append(line).append('\n')
                            line = it.readLine()
                        }
                    }
                }
            }
            return stringBuilder.toString()
        }
    }

    init {
        // The companion is initialized before this runs, so certifiedOrders is filled before the
        // getter first reads it.
        getCertifiedOrder(TYPE_FILTER_CERTIFIED_ORDER)
    }

    val certifiedSortList get() = certifiedOrders
}
