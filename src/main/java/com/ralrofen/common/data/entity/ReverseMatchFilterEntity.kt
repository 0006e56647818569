/*
 * Groups a search option and a sort type into one serializable filter, each starting as a new
 * FilterSortTypeEntity.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class ReverseMatchFilterEntity(
    var searchOptionEntity: FilterSortTypeEntity = FilterSortTypeEntity(),
    var sortTypeEntity: FilterSortTypeEntity = FilterSortTypeEntity(),
): Serializable {
}
