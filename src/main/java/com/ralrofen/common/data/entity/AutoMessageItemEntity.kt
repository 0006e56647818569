/*
 * One auto message with its text, id and status, which default to empty or zero.
 */
package com.ralrofen.common.data.entity

data class AutoMessageItemEntity(
    var content: String = "",
    var id: String = "",
    var status: Int = 0
)
