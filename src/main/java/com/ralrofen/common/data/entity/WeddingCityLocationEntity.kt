/*
 * Groups a list of cities under one state name; both properties are required and mutable.
 */
package com.ralrofen.common.data.entity

data class WeddingCityLocationEntity(
    var stateName: String,
    var cityList: List<CityEntity>
)
