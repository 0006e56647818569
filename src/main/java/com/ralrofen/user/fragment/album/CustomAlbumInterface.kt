package com.ralrofen.user.fragment.album

import com.ralrofen.common.data.entity.CustomAlbumEntity
import com.ralrofen.common.data.entity.PhotoEntity

/**
 * A page showing one custom album: which album it is and its photos.
 */
interface CustomAlbumInterface {
    fun getAlbumId(): Int
    fun getAlbumName(): String
    fun getAlbum(): CustomAlbumEntity
    fun getPhotos(): List<PhotoEntity>
    fun updateAlbum(entity: CustomAlbumEntity)
}
