/*
 * Holds a numeric gender filter and a sort type, and is Serializable.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class CertifiedFilterEntity(
    var gender: Long = 0,
    var sortTypeEntity: FilterSortTypeEntity = FilterSortTypeEntity()
) : Serializable {

    /**
     * Replaces the generated data class toString and puts gender in quotes.
     */
    override fun toString(): String {
        return "CertifiedFilterEntity(gender='$gender', sortTypeEntity=$sortTypeEntity)"
    }
}
