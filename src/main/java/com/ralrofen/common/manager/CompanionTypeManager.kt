/*
 * Singleton holding the list of companion (event) types and the user's chosen filter.
 * initCompanionType first fills the list from a JSON copy in SharedPreferenceUtil, then requests
 * fresh types from the API; a non-empty response replaces both the list and the stored copy. Empty
 * cached or server results leave the current list untouched. The filter choice is stored as JSON
 * in CacheManager under a per-user key and falls back to ("All", "0").
 */
package com.ralrofen.common.manager

import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.entity.CompanionTypeEntity
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.utils.json.JsonUtil

class CompanionTypeManager private constructor() {
    companion object {
        @get:JvmName("instance")
        val instance: CompanionTypeManager by lazy {
            CompanionTypeManager()
        }
        fun getInstance() = instance
    }

    // events dtabase
    var companionTypeList: MutableList<CompanionTypeEntity> = mutableListOf()

    /**
     * Filter ids mapped to display labels, with 0 meaning "All" in both maps.
     */
    var companionInviteType: Map<Int, String> = mapOf(0 to "All", 1 to "One-on-one Event", 2 to "Group Event")

    var companionInviteTypePlural : Map<Int, String> = mapOf(0 to "All",  3 to "My Events & Parties")


    //获取筛选过滤条件
    fun getCompanionSearchType(): FilterSortTypeEntity {
        // The key is "<userId>_companion_cache_key", or "null_companion_cache_key" with no user; a
        // missing or unparsable entry yields the default.
        return JsonUtil.fromJson<FilterSortTypeEntity>(
            CacheManager.getInstance()[UserManager.getInstance().user?.userId + "_companion_cache_key"]  as String?,
            FilterSortTypeEntity::class.java
        ) ?: FilterSortTypeEntity("All", "0")
    }

    //保存筛选过滤条件
    fun saveCompanionSearchType(typeEntity: FilterSortTypeEntity){
        CacheManager.getInstance().put(UserManager.getInstance().user?.userId + "_companion_cache_key", JsonUtil.toJson(typeEntity))
    }

    //初始化event type 数据
    private fun initFromCache() {
        val typeJson =
            SharedPreferenceUtil.get("COMPANION_TYPE_ENTITY", "")
        // An empty string means nothing has been cached yet.
        if (typeJson.isNotEmpty()) {
            // The TypeToken keeps the generic element type for parsing.
            val list = JsonUtil.fromJson<List<CompanionTypeEntity>>(
                typeJson,
                object : TypeToken<List<CompanionTypeEntity>>() {}.type
            )

            list?.toMutableList()?.let {
                // An empty cached list keeps whatever is already loaded.
                if (it.isNotEmpty()) {
                    companionTypeList.clear()
                    companionTypeList.addAll(it)
                }
            }
        }
    }

    fun initCompanionType() {
        // Loading the cache first makes types available before the network call returns.
        initFromCache()

        ApiService.api.getCompanionType()
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    onSuccess = {

                        it.toMutableList().let { list: MutableList<CompanionTypeEntity> ->
                            if (list.isNotEmpty()) {
                                // The stored copy is what initFromCache reads on the next start.
                                SharedPreferenceUtil.put(
                                    "COMPANION_TYPE_ENTITY",
                                    JsonUtil.toJson(it)
                                )
                                // The list is updated in place, so callers holding this list see
                                // the new contents.
                                companionTypeList.clear()
                                companionTypeList.addAll(list)
                            }
                        }

                    },
                    onError = {
                        ToastUtils.textToast(it.message)
                    },
                    onComplete = {

                    }
                )
            )
    }

}
