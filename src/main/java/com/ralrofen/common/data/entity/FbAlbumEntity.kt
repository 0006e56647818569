/*
 * A named album whose photos value may be null.
 */
package com.ralrofen.common.data.entity

data class FbAlbumEntity(
    val name: String,
    val photos: FbPhotosEntity?
)
