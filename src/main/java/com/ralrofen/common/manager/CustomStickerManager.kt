/*
 * Keeps an in-memory list of custom stickers, backed by a per-user JSON cache in shared
 * preferences. A request first loads the cache into the list and then fetches from the API; on
 * success the result replaces the list and is written back to the cache. The cache key is the user
 * id followed by a fixed suffix, so with no user the id part becomes the text "null".
 */
package com.ralrofen.common.manager

import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.utils.json.JsonUtil

class CustomStickerManager {

    var customStickerList = mutableListOf<PhotoEntity>()


    /**
     * The cache is read synchronously before the network call, so callers can show cached stickers
     * at once while the fresh list loads.
     */
    fun requestCustomSickerList(success: (() -> Unit)? = null, failed: (() -> Unit)? = null) {
        readFromCache()
        ApiService.api.getEmoticonsList()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                saveCustomSticker(it)
                success?.invoke()
            }, onError = {
                failed?.invoke()
            }, onComplete = {}))
    }

    private fun readFromCache() {
        val userId = UserManager.getInstance().user?.userId
        val cache = SharedPreferenceUtil.get(
            userId + KEY_CUSTOM_STICKERS_CACHE,
            ""
        )
        // The "" default means nothing is stored, and then the list is left untouched.
        if (cache.isNotEmpty()) {
            try {
                // A parse failure, including a null result hitting !!, is caught below and leaves
                // the current list as it was.
                JsonUtil.fromJson<ArrayList<PhotoEntity>>(
                    cache,
                    object : TypeToken<List<PhotoEntity>>() {}.type
                )!!.let {
                    // An empty cached array does not wipe an already loaded list.
                    if (it.isNotEmpty()) {
                        customStickerList.clear()
                        customStickerList.addAll(it)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun saveCustomSticker(list: List<PhotoEntity>) {
        // This replaces the list reference instead of clearing it, so a caller holding the old
        // list keeps the old contents.
        this.customStickerList = list.toMutableList()
        val type = object : TypeToken<MutableList<PhotoEntity>>() {}.type
        val userId = UserManager.getInstance().user?.userId
        SharedPreferenceUtil.put(
            userId + KEY_CUSTOM_STICKERS_CACHE,
            JsonUtil.toJson(customStickerList)
        )

    }

    /**
     * Only memory is cleared; the cache stays, so the next readFromCache restores it.
     */
    fun clearCustomSticker() {
        customStickerList.clear()
    }

    companion object {
        private val KEY_CUSTOM_STICKERS_CACHE = "_custom_stickers_cache"
        val instance: CustomStickerManager by lazy { CustomStickerManager() }
    }

}
