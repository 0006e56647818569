/*
 * Holds a user's search filter and turns it into the query parameters for a search request.
 * Callers set the fields and then call getMap. getMap fills an ordered map with every field and
 * then trims it in stages. It drops entries switched off by resource flags, zero or empty entries,
 * and location entries that do not match locationType. A sort value that contains ";" adds one
 * extra parameter to the query.
 */
package com.ralrofen.common.data.entity

import com.ralrofen.common.R
import com.ralrofen.common.data.BrowseLocationType
import com.ralrofen.common.data.SearchFilterManager
import com.ralrofen.libs.extend.boolean
import java.io.Serializable

/**
 * Every field defaults to zero or empty. locationType defaults to REGION when the
 * filter_default_living_in resource flag is set, and to ANYWHERE otherwise.
 */
data class FilterEntity(
    var gender: Int = 0,
    var seeking: Long = 0,
    var minAge: Int = 0,
    var maxAge: Int = 0,
    var longitude: Double = 0.0,
    var latitude: Double = 0.0,
    var distance: Int = 0,
    var countryId: String = "",
    var stateId: String = "",
    var cityId: String = "",
    var country: String = "",
    var state: String = "",
    var city: String = "",
    var photo: Int = 0,
    var marital: Int = 0,
    var relation: Long = 0,
    var ethnicity: Long = 0,
    var smoke: Long = 0,
    var drink: Long = 0,
    var children: Long = 0,
    var bodyType: Long = 0,
    var minHeight: Int = 0,
    var maxHeight: Int = 0,
    var verified: Int = 0,
    var income: Long = 0,
    var religion: Long = 0,
    var education: Long = 0,
    var currentLocationStr: String = "",
    var locationType: BrowseLocationType = if (R.bool.filter_default_living_in.boolean()) BrowseLocationType.REGION else BrowseLocationType.ANYWHERE,
    var livingWith: Long = 0,
    var relocationPreference: Long = 0,
    var filterSortEntity: FilterSortTypeEntity? = null
) : Serializable {
    companion object {
        const val DEFAULT_ORDER = "activity"

        /**
         * A fixed serialVersionUID keeps serialized instances readable after the class changes.
         */
        private const val serialVersionUID = 1003468030927589577L
    }

    /**
     * Pass exceptHeight as true to leave out both height bounds. The LinkedHashMap keeps the keys
     * in the order they are put, so the query parameters come out in that order.
     */
    fun getMap(exceptHeight: Boolean = false): MutableMap<String, Any> {
        val result = LinkedHashMap<String, Any>().apply {
            // An explicit sort takes priority. Without one, the manager's normal sort value is
            // used.
            put("order", filterSortEntity?.value ?: SearchFilterManager.getInstance().getNormalSortEntity().value)
            put("find[gender]", gender)
            put("find[seeking]", seeking)
            put("find[minAge]", minAge)
            put("find[maxAge]", maxAge)
            put("find[longitude]", longitude)
            put("find[latitude]", latitude)
            put("find[distance]", distance)
            put("find[country]", countryId)
            put("find[state]", stateId)
            put("find[city]", cityId)
            put("find[marital]", marital)
            put("find[relation]", relation)
            put("find[ethnicity]", ethnicity)
            put("find[smoke]", smoke)
            put("find[drink]", drink)
            put("find[children]", children)
            put("find[body]", bodyType)
            put("find[verified]", verified)
            put("find[income]", income)
            put("find[education]", education)
            put("find[religion]", religion)
            // livingWith is sent under the find[disability] key.
            put("find[disability]", livingWith)
            put("find[relocationPreference]", relocationPreference)
            if (!exceptHeight) {
                put("find[minHeight]", minHeight)
                put("find[maxHeight]", maxHeight)
            }
        }
        if (!R.bool.search_filter_need_city.boolean()) {
            result.remove("find[city]")
        }
        // The relocation preference is sent only when the need_relocate flag is on and the value
        // is exactly 1.
        if (!R.bool.need_relocate.boolean() || relocationPreference != 1L) {
            result.remove("find[relocationPreference]")
        }
        // A sort value of the form "order;key:value" also carries an extra query parameter
        if (filterSortEntity?.value?.contains(";") == true) {
            val orders = filterSortEntity?.value?.split(";") ?: mutableListOf()
            // For a value "x;k:v", order becomes "x" and a new key k maps to "v".
            result["order"] = orders[0]
            if (orders[1].contains(":")) {
                val query = orders[1].split(":")
                result[query[0]] = query[1]
            }
        }
        // Removals go to a copy while the original is iterated, so the map being looped over is
        // never changed during the loop.
        val res = LinkedHashMap<String, Any>()
        res.putAll(result)
        for ((key, value) in result) {
            // Ints, Floats and Doubles equal to zero are dropped, as are Strings that are empty or
            // "0". Values of other types are kept.
            if (if (value is Int) value == 0
                else if (value is Float) value == 0f
                else if (value is String) value.isEmpty() || value == "0"
                else if (value is Double) value == 0.0
                else false
            ) res.remove(key)
        }
        val res2 = LinkedHashMap<String, Any>()
        res2.putAll(res)
        // Country, state and city ids survive only in REGION mode.
        if (locationType != BrowseLocationType.REGION) {
            for ((key, _) in res) {
                if (key == "find[country]" || key == "find[state]" || key == "find[city]") {
                    res2.remove(key)
                }
            }
        }
        val res3 = LinkedHashMap<String, Any>()
        res3.putAll(res2)
        // Coordinates and distance survive only in CURRENT_LOCATION mode. In ANYWHERE mode both
        // groups are dropped.
        if (locationType != BrowseLocationType.CURRENT_LOCATION) {
            for ((key, _) in res2) {
                if (key == "find[longitude]" || key == "find[latitude]" || key == "find[distance]") {
                    res3.remove(key)
                }
            }
        }
        return res3
    }

    /**
     * Uses getMap with heights included, so this is true only when every entry, order included,
     * has been filtered out.
     */
    fun isEmpty(): Boolean {
        return getMap().isEmpty()
    }

    private fun <K, V> deleteInvalidValue(map: MutableMap<K, V>): MutableMap<K, V> {
        val it: MutableIterator<Map.Entry<K, V>> = map.iterator()
        while (it.hasNext()) {
            when (val value = it.next().value) {
                is Int -> {
                    if (value == 0) it.remove()
                }
                is Float -> {
                    if (value == 0f) it.remove()
                }
                is String -> {
                    if (value.isEmpty()) it.remove()
                }
                is MutableMap<*, *> -> {
                    if (deleteInvalidValue(value as MutableMap<Any, Any>).isEmpty()) it.remove()
                }
            }
        }
        return map
    }
}
