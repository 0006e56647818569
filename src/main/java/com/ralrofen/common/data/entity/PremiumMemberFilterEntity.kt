/*
 * Serializable filter pairing a Long gender with a sort type.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class PremiumMemberFilterEntity(
    var gender: Long = 0,
    var sortTypeEntity: FilterSortTypeEntity = FilterSortTypeEntity()
) : Serializable {
    /**
     * Overrides the generated toString, putting gender in quotes and embedding sortTypeEntity's
     * own toString.
     */
    override fun toString(): String {
        return "PremiumMemberFilterEntity(gender='$gender', sortTypeEntity=$sortTypeEntity)"
    }
}
