/*
 * Mutable data class of three strings, all defaulting to empty.
 */
package com.ralrofen.common.data.entity

data class ImportPhotoEntity(
    var ins_picture_id: String = "",
    var url: String = "",
    var permalink: String = ""
)
