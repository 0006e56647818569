/*
 * Keeps the current user's video filter choice and builds the sort options offered for it. A
 * single lazily created instance loads sort options from a bundled JSON asset when it is created.
 * videoSortList appends one option per match-gender type to those options. The chosen filter is
 * held in memory and in CacheManager under a key containing the user id. The getter reloads it
 * whenever that key changes, and the setter writes it through to the cache.
 */
package com.ralrofen.common.data

import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.MomentFilterEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.utils.json.JsonUtil
import java.io.BufferedReader
import java.io.InputStreamReader

class VideoFilterManager {
    companion object {
        private const val TYPE_FILTER_VIDEO_ORDER="type_video_filter_advance_order.json"
        private val instanceHolder = lazy { VideoFilterManager() }
        fun getInstance() = instanceHolder.value
        /**
         * These lists live in the companion, so they are shared for the whole process rather than
         * held per instance.
         */
        private val videoOrders: MutableList<FilterSortTypeEntity> = arrayListOf()
        private var videoAdvanceOrders: List<FilterSortTypeEntity> = arrayListOf()
        /**
         * Parses only while the list is empty; a null parse result becomes an empty list.
         */
        private fun getVideoOrder(videoOrderPath:String){
            if (videoAdvanceOrders.isEmpty()){
                videoAdvanceOrders=JsonUtil.fromJson(getAssetsString(videoOrderPath), object : TypeToken<List<FilterSortTypeEntity>>() {}.type) ?: arrayListOf()
            }
        }

        private fun getAssetsString(path: String): String {
            val input = BaseApplication.gContext.assets.open(path)
            val inputReader = InputStreamReader(input)
            val buffReader = BufferedReader(inputReader)
            val builder = StringBuilder()
            var line: String?

            while (buffReader.readLine().also { line = it } != null) {
                builder.append(line).append("\n")
            }
            input.close()
            inputReader.close()
            buffReader.close()
            return builder.toString()
        }

    }

    init {
        getVideoOrder(TYPE_FILTER_VIDEO_ORDER)
    }

    val videoSortList: List<FilterSortTypeEntity> get() {
        // The list is filled once, with the advance orders first and the gender options after
        // them; if both are empty, it is rebuilt on each read.
        if (videoOrders.isEmpty()) {
            videoOrders.addAll(videoAdvanceOrders)
            videoOrders.addAll(getGenderSortList())
        }
        return videoOrders
    }

    private fun getCacheKey(): String {
        val user = UserManager.getInstance().user
        // With no signed-in user the template writes "null", so every signed-out read and write
        // shares one key.
        return "KEY_CACHE_VIDEO_FILTER_ENTITY${user?.userId}"
    }

    private var loadedKey: String? = null

    var videoFilter: MomentFilterEntity = MomentFilterEntity()
      get() {
        // An empty sort key, or one loaded for another user, means nothing has been loaded yet.
        // Otherwise the in-memory value is returned unchanged.
        if (loadedKey != getCacheKey() || field.sortTypeEntity.key.isEmpty()) {
            // The key is marked before loading, so a result with an empty sort key is loaded again
            // on the next read through the empty-key check.
            loadedKey = getCacheKey()
            val videoFilterEntity = JsonUtil.fromJson(CacheManager.getInstance().get(getCacheKey()) as String?, MomentFilterEntity::class.java)
            if (null == videoFilterEntity) {
                // With no user, the field keeps its previous value.
                UserManager.getInstance().user?.apply {
                    val newVideoMatchGender = this.matchGender
                    val values = TypeConfig.getInstance().typeMatchGender.getValueListByKey(newVideoMatchGender)
                    field = if (values.isNotEmpty()) {
                        // Example: if the match gender gives values ["Women"] and the entry with
                        // value "Women" has key 2, the filter pairs "Women" with "gender:2"; with
                        // no matching entry the key becomes "gender:null".
                        val typeEntity = TypeConfig.getInstance().typeMatchGender.data.firstOrNull { typeEntity -> typeEntity.value == values[0] }
                        MomentFilterEntity(FilterSortTypeEntity(values[0], "gender:${typeEntity?.key}"))
                    } else {
                        // When there are no values, the first advance order is used, or a default
                        // entity if none were loaded.
                        MomentFilterEntity( if(videoAdvanceOrders.size>0){videoAdvanceOrders[0]}else{FilterSortTypeEntity()})
                    }
                }
            } else {
                field = videoFilterEntity
            }
        }
        return field
    }
      set(value) {
        field = value
        loadedKey = getCacheKey()
        CacheManager.getInstance().put(getCacheKey(), JsonUtil.toJson(value))
    }

    fun clear() {
        // Only the cached copy is removed; the in-memory filter is kept until the user key changes
        // or its sort key is empty.
        CacheManager.getInstance().remove(getCacheKey())
    }


    private fun getGenderSortList(): List<FilterSortTypeEntity> {
        val videoSortList: MutableList<FilterSortTypeEntity> = arrayListOf()
        TypeConfig.getInstance().typeMatchGender.data.forEach {
            videoSortList.add(
                FilterSortTypeEntity(if (it.value.genderToPlural().lowercase() == "non-binary") {
                    "Non-Binary"
                } else if (it.value.genderToPlural().lowercase() == "trans") {
                    "Trans Members"
                } else {
                    it.value.genderToPlural()
                } , "gender:${it.key}")
            )
        }
        // Drop entries with a duplicate key, keeping the first one
        val cacheSort = HashSet<String>()
        val allSort: MutableList<FilterSortTypeEntity> = arrayListOf()
        videoSortList.forEach {
            // HashSet.add returns false for a key already seen, so duplicates are skipped.
            if (cacheSort.add(it.key)) {
                allSort.add(it)
            }
        }
        return allSort
    }
}
