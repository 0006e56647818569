/*
 * Holds the user's search filter as JSON in SharedPreferences under a per-user key, with no
 * in-memory copy that outlives a read. Each read re-parses the stored JSON. If the saved entity
 * has neither gender nor seeking set, a default is built from the signed-in user's profile. For
 * users who are not gold, the advanced fields are then reset. The sort options come from a bundled
 * asset, loaded once into a companion list when the singleton is created. getNormalSortEntity
 * supplies the first of them as the default sort.
 */
package com.ralrofen.common.data

import com.google.gson.reflect.TypeToken
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.FilterEntity
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.utils.json.JsonUtil
import java.io.BufferedReader
import java.io.InputStreamReader

class SearchFilterManager private constructor() {

    fun getSearchOrders(): MutableList<FilterSortTypeEntity> {
        return searchOrders
    }

    var searchFilterEntity: FilterEntity = FilterEntity()
        get() {
            // A missing key falls back to "{}", which parses to a default FilterEntity. Only an
            // empty stored string takes the branch that builds a blank entity directly.
            SharedPreferenceUtil.get(cacheKey, "{}").run {
                if (this.isNotEmpty()) {
                    field = JsonUtil.fromJson(
                        this,
                        FilterEntity::class.java
                    )
                } else {
                    field = FilterEntity()
                }
            }
            // Without a saved gender selection, start from the user's own profile preferences
            val user: UserEntity? = UserManager.instance.getUser()
            // The profile-based default is not written back. It is rebuilt on every read until the
            // setter stores a value with gender or seeking set.
            if (user != null && field.seeking == 0L && field.gender == 0) {
                val fe = FilterEntity()
                fe.gender = user.gender
                fe.seeking = user.matchGender
                fe.minAge = user.matchAge.min
                fe.maxAge = user.matchAge.max

                fe.countryId = user.location.countryId
                // When this resource flag is true, state and stateId are left blank so the filter
                // spans the whole country. Country and city are still copied.
                if (R.bool.filter_default_living_in.boolean()) {
                    fe.stateId = ""
                } else {
                    fe.stateId = user.location.stateId
                }
                fe.cityId = user.location.cityId
                fe.country = user.location.country
                if (R.bool.filter_default_living_in.boolean()) {
                    fe.state = ""
                } else {
                    fe.state = user.location.state
                }
                fe.city = user.location.city
                fe.currentLocationStr = user.curLocation.curAddress
                fe.filterSortEntity = getNormalSortEntity()
                field = fe
            }

            // Advanced filters are reset for users without a gold membership
            val user1: UserEntity? = UserManager.instance.getUser()
            // These resets change only the returned object and are not saved. The values in
            // SharedPreferences survive, so they show again once the user is gold.
            if (user1 == null || user1.isGold.not()) {
                field.cityId = ""
                field.city = ""
                field.income = 0L
                field.religion = 0L
                field.ethnicity = 0L
                field.smoke = 0L
                field.drink = 0L
                field.children = 0L
                field.bodyType = 0L
                field.relation = 0L
                field.photo = 0
                // The height range is set to the first and last entries of the height type list,
                // e.g. keys "140" to "220" give 140 and 220. This requires a non-empty list whose
                // keys parse as integers.
                field.minHeight = TypeConfig.instance.typeHeight.data[0].key.toInt()
                field.maxHeight = TypeConfig.instance.typeHeight.data.last().key.toInt()
                field.marital = 0
            }

            return field
        }
        set(value) {
            // Each set overwrites the stored JSON, so the next read returns this value, still
            // subject to the gold reset.
            field = value
            SharedPreferenceUtil.put(cacheKey, JsonUtil.toJson(value))
        }

    private val cacheKey: String
        get() {
            val user: UserEntity? = UserManager.instance.getUser()
            return KEY_CACHE_FILTER_ENTITY + user?.userId
        }

    fun clear() {
        // Writes "{}" instead of removing the key, so the next read parses a default entity and
        // then applies the profile defaults.
        SharedPreferenceUtil.put(cacheKey, "{}")
    }

    private fun getSearchOrder(typeFilterCertifiedOrder: String) {
        // The asset is parsed only while the shared list is empty, and a null parse gives an empty
        // list.
        if (searchOrders.isEmpty()) {
            val type = object : TypeToken<MutableList<FilterSortTypeEntity>>() {}.type
            searchOrders = JsonUtil.fromJson(
                getAssetsString(typeFilterCertifiedOrder), type
            ) ?: mutableListOf()
        }
    }

    private fun getAssetsString(fileName: String): String {
        // Reads the asset line by line and appends '\n' after each line, so the text always ends
        // with a newline.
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

    fun getNormalSortEntity(): FilterSortTypeEntity {
        // If the asset list is empty, a blank entity is returned instead of the first order.
        return if (searchOrders.size > 0) {
            searchOrders[0]
        } else {
            FilterSortTypeEntity()
        }
    }

    companion object {
        private const val TYPE_FILTER_PREMIUM_MEMBER_ORDER = "type_search_filter_advance_order.json"
        private const val KEY_CACHE_FILTER_ENTITY = "KEY_CACHE_FILTER_ENTITY"

        @get:JvmName("instance")
        val instance: SearchFilterManager by lazy {
            SearchFilterManager()
        }
        fun getInstance() = instance

        private var searchOrders: MutableList<FilterSortTypeEntity> = mutableListOf()
    }

    init {
        getSearchOrder(TYPE_FILTER_PREMIUM_MEMBER_ORDER)
    }

}
