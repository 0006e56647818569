/*
 * Data holder pairing an id with the ret flag, both defaulting when unset.
 */
package com.ralrofen.common.data.entity

data class CreateAutoMessageResultEntity(
    var id: String = "",
    var ret: Boolean = false
)
