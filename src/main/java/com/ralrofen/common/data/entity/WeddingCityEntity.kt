/*
 * Pairs a typed state list with city data left as an unparsed Gson JsonObject.
 */
package com.ralrofen.common.data.entity

import com.google.gson.JsonObject

data class WeddingCityEntity(
    val cityList: JsonObject,
    val stateList: List<StateEntity>
)
