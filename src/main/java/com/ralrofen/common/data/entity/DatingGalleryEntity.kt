/*
 * Read-only gallery item: JSON photo_id maps to photoId, and other keys match property names.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

data class DatingGalleryEntity(
    val likeCnt: Int = 0,
    val voted: Int = 0,
    @SerializedName("photo_id")
    val photoId: String = "",
    val src: String = ""
)
