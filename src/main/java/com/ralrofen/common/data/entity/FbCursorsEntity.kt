/*
 * Holds the before and after paging cursor strings.
 */
package com.ralrofen.common.data.entity

data class FbCursorsEntity(
    val before: String,
    val after: String
)
