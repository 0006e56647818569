/*
 * Data holder wrapping a single id string, empty by default.
 */
package com.ralrofen.common.data.entity

data class CreateCustomWinkResultEntity(
    var id: String = ""
)
