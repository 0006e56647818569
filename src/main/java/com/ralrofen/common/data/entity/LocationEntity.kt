package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A user's place: names, abbreviations and the ids of the location database.
 */
open class LocationEntity(
    var city: String = "",
    var cityId: String = "",
    var country: String = "",
    var countryId: String = "",
    var state: String = "",
    var stateId: String = "",
    var stateAbbr: String = "",
    var countAbbr: String = "",
    var countCode: String = "",
    var curAddress: String = "",
    var detailLocation: String? = null
) : Serializable {

    /** Whether the country has states and the state has cities, as the location picker last found. */
    var haveStateList = true
    var haveCityList = true

    companion object {
        /** The non-blank parts joined by ", ", e.g. "Austin, TX, US". */
        fun toDotAddress(vararg parts: String?): String = parts.filterNot { it.isNullOrBlank() }.joinToString(", ")
    }

    /** Whether no place is set: no city, state or country. */
    fun isEmpty(): Boolean = city.isEmpty() && state.isEmpty() && country.isEmpty()

    /** City, state and country, abbreviations first. */
    fun toDotAddress(): String = toDotAddress(city, stateAbbr.ifBlank { state }, countAbbr.ifBlank { country })

    /** City, state and the country's full name. */
    fun toDotAddressContainCountry(): String = toDotAddress(city, stateAbbr.ifBlank { state }, country)
}
