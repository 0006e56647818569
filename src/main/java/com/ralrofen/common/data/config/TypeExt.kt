package com.ralrofen.common.data.config

import com.ralrofen.common.data.entity.FilterSortTypeEntity

/** The names of a multiple choice joined for display, e.g. "Bi M, Bi W". */
fun List<String>.getMultiData(): String = joinToString(", ")

@JvmName("getMultiDataOf")
fun getMultiData(list: List<String>): String = list.getMultiData()

/** True when the bit flags of [key] are all set in this binary value. */
fun Long.includeValue(key: Long): Boolean = key != 0L && this and key == key

/** How many choices a binary value holds: its set bits. */
fun Long.valueBinaryLength(): Int = java.lang.Long.bitCount(this)

/** The choices as sort entries: the name shows, the key is the value. */
fun List<TypeEntity>.toFilterSortTypeEntityList(): List<FilterSortTypeEntity> =
    map { FilterSortTypeEntity(key = it.value, value = it.key.toString(), needGold = it.needGold) }
