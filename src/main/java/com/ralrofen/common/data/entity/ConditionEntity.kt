/*
 * Wraps one required FilterEntity as the searchCondition of a search.
 */
package com.ralrofen.common.data.entity

data class ConditionEntity(
    val searchCondition: FilterEntity,
)
