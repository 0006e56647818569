/*
 * Holds one photo record with its picture, source and id strings.
 */
package com.ralrofen.common.data.entity

data class FbPhotoEntity(
    val picture: String,
    val source: String,
    val id : String
)
