/*
 * Keeps the user's reverse-match filter, a sort type plus a search option, in memory and in
 * CacheManager under a per-user key. The choice lists for both come from two bundled JSON assets,
 * read into companion-level lists when the singleton is first created and shared by every caller.
 * Reads of reverseMatchEntity go back to the cache when either selection key is blank or the
 * signed-in user's key has changed. Writes update memory, record the key and persist the value as
 * JSON. clear() drops the stored entry so the next read starts again from the cache or the
 * defaults.
 */
package com.ralrofen.common.data

import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.ReverseMatchFilterEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.utils.json.JsonUtil
import java.io.BufferedReader
import java.io.InputStreamReader

class ReverseMatchFilterManager private constructor() {

    /**
     * Cache key whose value the field currently holds. A read that finds a different key, for
     * example after the user changes, reloads from the cache. It is null after clear().
     */
    private var loadedKey: String? = null

    var reverseMatchEntity: ReverseMatchFilterEntity = ReverseMatchFilterEntity()
        get() {
            // Reload from the cache, or fall back to the first options, when no selection is set yet
            val cacheKey = getCacheKey()
            val isNull = field.sortTypeEntity.key.isEmpty() || field.searchOptionEntity.key.isEmpty() ||
                loadedKey != cacheKey
            // The cache is consulted only while either key is empty or the cache key has changed.
            // Once both are set for the current key, later reads return the in-memory value
            // without touching the cache.
            if (isNull) {
                // The key is recorded before the cache is read, so a value loaded here is reused
                // on later reads as long as both its keys are non-blank.
                loadedKey = cacheKey
                val ose = JsonUtil.fromJson(
                    CacheManager.instance.get(cacheKey) as String?,
                    ReverseMatchFilterEntity::class.java
                )
                // When the cache gives nothing parseable, the default uses the first entry of each
                // asset list. A side whose list is empty stays blank, which keeps isNull true, so
                // every later read consults the cache again.
                if (ose == null) {
                    val te = ReverseMatchFilterEntity()
                    if (reverseMatchOrders.isNotEmpty()) te.sortTypeEntity = reverseMatchOrders.first()
                    if (reverseMatchOptions.isNotEmpty()) te.searchOptionEntity = reverseMatchOptions.first()
                    field = te
                } else {
                    field = ose
                }
            }

            return field
        }
        set(value) {
            field = value
            // Recording the key means the next read returns this value directly, and the same
            // per-user key receives the JSON copy.
            loadedKey = getCacheKey()
            CacheManager.instance.put(getCacheKey(), JsonUtil.toJson(value))
        }

    private fun getCacheKey(): String {
        // The key is the prefix plus the user id, e.g. userId 42 gives
        // KEY_CACHE_REVERSE_FILTER_ENTITY42. With no user, Kotlin string concatenation appends
        // "null".
        val user: UserEntity? = UserManager.instance.getUser()
        return KEY_CACHE_FILTER_ENTITY + user?.userId
    }

    fun clear() {
        // Only loadedKey is reset, and the in-memory field is left alone. The mismatch this causes
        // makes the next read consult the cache again.
        loadedKey = null
        CacheManager.instance.remove(getCacheKey())
    }

    init {
        // Both lists live in the companion, so they are read from assets once per process and
        // shared across reads.
        getReverseMatchOrder(TYPE_FILTER_CERTIFIED_ORDER)
        getReverseOption(TYPE_FILTER_REVERSE_OPTION)
    }

    fun getReverseSortList(): MutableList<FilterSortTypeEntity> {
        return reverseMatchOrders
    }

    fun getOptionList(): MutableList<FilterSortTypeEntity> {
        return reverseMatchOptions
    }

    companion object {
        private const val TYPE_FILTER_CERTIFIED_ORDER = "type_search_other_filter_advance_order.json"
        private const val TYPE_FILTER_REVERSE_OPTION = "type_reverse_option.json"
        private const val KEY_CACHE_FILTER_ENTITY = "KEY_CACHE_REVERSE_FILTER_ENTITY"

        @get:JvmName("instance")
        val instance: ReverseMatchFilterManager by lazy {
            ReverseMatchFilterManager()
        }
        fun getInstance() = instance

        private var reverseMatchOrders: MutableList<FilterSortTypeEntity> = mutableListOf()
        private var reverseMatchOptions: MutableList<FilterSortTypeEntity> = mutableListOf()

        private fun getReverseMatchOrder(typeFilterReverseOrder: String) {
            if (reverseMatchOrders.isEmpty()) {
                val type = object : TypeToken<MutableList<FilterSortTypeEntity>>() {}.type
                // A JSON parse that yields null leaves an empty list rather than null.
                reverseMatchOrders = JsonUtil.fromJson(
                    getAssetsString(typeFilterReverseOrder),
                    type
                ) ?: mutableListOf()
            }
        }

        private fun getReverseOption(typeFilterReverseOption: String) {
            if (reverseMatchOptions.isEmpty()) {
                val type = object : TypeToken<MutableList<FilterSortTypeEntity>>() {}.type
                reverseMatchOptions = JsonUtil.fromJson(
                    getAssetsString(typeFilterReverseOption),
                    type
                ) ?: mutableListOf()
            }
        }

        private fun getAssetsString(fileName: String): String {
            // Reads the asset line by line and appends '\n' after each line, so the result always
            // ends with a newline and line endings become '\n'.
            val inputStream = BaseApplication.gContext.assets.open(fileName)
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            var text: String?
            val stringBuilder = StringBuilder()
            while (bufferedReader.readLine().also { text = it } != null) {
                stringBuilder.append(text).append('\n')
            }

            inputStream.close()
            inputStreamReader.close()
            bufferedReader.close()

            return stringBuilder.toString()
        }
    }
}
