package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * Wraps one FilterSortTypeEntity in a Serializable holder, defaulting to a fresh instance.
 */
data class MomentFilterEntity(
    var sortTypeEntity: FilterSortTypeEntity = FilterSortTypeEntity()
):Serializable
