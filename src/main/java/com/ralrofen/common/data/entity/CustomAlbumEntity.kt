/*
 * Serializable album record that keeps its photos in a mutable list, empty by default.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class CustomAlbumEntity(
    var created: String = "",
    var id: Int = 0,
    var name: String = "",
    var photos: MutableList<PhotoEntity> = arrayListOf(),
    var status: Int = 0
) : Serializable
