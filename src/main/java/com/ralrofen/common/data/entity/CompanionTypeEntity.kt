/*
 * A companion category option: an id paired with its descr text.
 */
package com.ralrofen.common.data.entity

data class CompanionTypeEntity(
    var id: String = "",
    var descr: String = "",
)
