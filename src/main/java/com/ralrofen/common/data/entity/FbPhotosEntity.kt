/*
 * Pairs a nullable list of photo records with a nullable paging cursor entity.
 */
package com.ralrofen.common.data.entity

data class FbPhotosEntity(
    val data : ArrayList<FbPhotoEntity>?,
    val paging : FbCursorsEntity?
)
