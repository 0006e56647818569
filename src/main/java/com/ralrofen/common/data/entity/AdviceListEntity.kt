/*
 * Holds a count and a list of advice items; by default the count is zero and the list is empty.
 */
package com.ralrofen.common.data.entity

data class AdviceListEntity(
    val count: Int = 0,
    val results: List<AdviceEntity> = arrayListOf()
)
