package com.ralrofen.common.data.entity

import com.google.gson.Gson

/** The STD types as sort entries: the word shows, the id is the value. */
fun List<StdTypeEntity>.toFilterSortTypeEntityList(): List<FilterSortTypeEntity> =
    map { FilterSortTypeEntity(key = it.word, value = it.id) }

/** Each state with its cities; cityList holds the cities under the state's id. */
fun WeddingCityEntity.toList(): List<WeddingCityLocationEntity> = stateList.map { state ->
    val cities = cityList.getAsJsonArray(state.stateId)?.map { Gson().fromJson(it, CityEntity::class.java) } ?: emptyList()
    WeddingCityLocationEntity(state.stateName, cities)
}
