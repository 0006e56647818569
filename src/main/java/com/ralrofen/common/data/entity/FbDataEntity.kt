/*
 * Top-level record pairing an id with an optional album list.
 */
package com.ralrofen.common.data.entity

data class FbDataEntity(
    val albums: FbAlbumsEntity?,
    val id: String
)
