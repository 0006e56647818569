/*
 * Holds auto message items with a count field that is set apart from the list size.
 */
package com.ralrofen.common.data.entity

data class AutoMessageEntity(
    var count: Int = 0,
    var list: MutableList<AutoMessageItemEntity> = mutableListOf()
)
