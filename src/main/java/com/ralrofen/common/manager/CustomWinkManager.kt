/*
 * Fetches the user's custom wink list from the API and stores it as JSON under a key that ends
 * with the user id. getCustomWinkList reads only that cache, so it returns whatever the last
 * successful request stored for the current user.
 */
package com.ralrofen.common.manager

import android.text.TextUtils
import androidx.lifecycle.LifecycleOwner
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.entity.CustomWinkEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.utils.json.JsonUtil

class CustomWinkManager {

    /**
     * The cache is written before requestSuccess runs, so the callback can call getCustomWinkList
     * and see the new data.
     */
    fun requestCustomWinkList(
        owner: LifecycleOwner? = null, requestSuccess: ((list: List<CustomWinkEntity>)->Unit)? = null, requestFailed: (()->Unit)? = null) {
        ApiService.api.getCustomWinkList()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner,
                onSuccess = {
                    val userId = UserManager.getInstance().user?.userId
                    SharedPreferenceUtil.put(KEY_CUSTOM_WINK_LIST_CACHE + userId, JsonUtil.toJson(it))
                    requestSuccess?.invoke(it)
                },
                onError = {
                    requestFailed?.invoke()
                }))
    }

    /**
     * Each call returns a new list, which is empty when nothing is cached or parsing yields null.
     */
    fun getCustomWinkList(): MutableList<CustomWinkEntity> {
        val userId = UserManager.getInstance().user?.userId
        val cache = SharedPreferenceUtil.get(KEY_CUSTOM_WINK_LIST_CACHE + userId, "")
        if (!TextUtils.isEmpty(cache)) {
            return JsonUtil.fromJson(cache, object : TypeToken<MutableList<CustomWinkEntity>>() {}.type) ?: arrayListOf()
        }
        return arrayListOf()
    }

    companion object {
        /**
         * This renames the getter seen from Java to instance(), avoiding a JVM clash with the
         * getInstance() function below.
         */
        @get:JvmName("instance")
        val instance by lazy { CustomWinkManager() }
        fun getInstance() = instance
        const val KEY_CUSTOM_WINK_LIST_CACHE = "KEY_CUSTOM_WINK_LIST_CACHE"
    }

}
