/*
 * Supplies Tenor GIF categories from one lazily created instance. Each getTenorCategories call
 * publishes a value right away, taken from the cached JSON or else from the bundled asset, and
 * then asks the server. A server result replaces the value and the cache. A server error reloads
 * the bundled asset.
 */
package com.ralrofen.message

import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.entity.TenorCategoriesEntity
import com.ralrofen.message.entity.TenorEntity
import com.ralrofen.message.net.ChatApiService

class TenorGifManager private constructor() {

    companion object {
        private const val TYPE_JSON = "tenor_categories.json"
        @get:JvmName("instance")
        val instance: TenorGifManager by lazy { TenorGifManager() }
        fun getInstance() = instance
    }

    var tenorCategoriesEntity: TenorCategoriesEntity? = null

    /**
     * A network error replaces the value from the cache with the bundled asset, even when the
     * cached copy parsed correctly.
     */
    fun getTenorCategories() {
        readFromCache()
        ChatApiService.chat_api.getTenorCategories()
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(onSuccess = {
                    tenorCategoriesEntity = it
                    SharedPreferenceUtil.put("TENOR_CATEGORIES_(user_id)", JsonUtil.toJson(it))
                }, onError = {
                    getAssetsTenorCategories()
                }))
    }


    private fun readFromCache() {
        val data = SharedPreferenceUtil.get("TENOR_CATEGORIES_(user_id)", "")
        if (data.isNullOrEmpty()) {
            getAssetsTenorCategories()
        } else {
            // If the cached JSON fails to parse, the bundled asset is used instead.
            try {
                tenorCategoriesEntity = JsonUtil.fromJson(data, TenorCategoriesEntity::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                getAssetsTenorCategories()
            }

        }
    }

    // Falls back to the categories bundled in the app's assets
    private fun getAssetsTenorCategories() {
        // Reads the whole asset as UTF-8, and use closes the reader. Read or parse errors are not
        // caught here, so they reach the caller.
        BaseApplication.gContext.assets.open(TYPE_JSON).bufferedReader(Charsets.UTF_8).use { it.readText() }.let {
            tenorCategoriesEntity = JsonUtil.fromJson(it, TenorCategoriesEntity::class.java)
        }
    }

    fun getTensorGif(onSuccess: (tenorEntity: TenorEntity) -> Unit = {}) {
    }
}
