/*
 * Describes one filter or sort option as a mutable key/value pair with flags, type and priority.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

class FilterSortTypeEntity(
    var key: String = "",
    var value: String = "",
    var isDefault: Boolean = false,
    var needGold: Boolean = false,
    var isGender : Boolean = false,
    var myPost : Boolean = false,
    var type: String = "",
    var priority : Int = 0
) : Serializable {
    /**
     * The text shows only key and value; flags, type and priority are left out.
     */
    override fun toString(): String {
        return "FilterSortTypeEntity(key='$key', value='$value')"
    }
}
