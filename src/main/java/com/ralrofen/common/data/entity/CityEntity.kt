/*
 * Holds a city's id and name, both defaulting to empty strings.
 */
package com.ralrofen.common.data.entity

data class CityEntity(
    var cityId: String = "",
    var cityName: String = "",
)
