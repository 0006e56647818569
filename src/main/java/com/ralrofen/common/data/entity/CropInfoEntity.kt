/*
 * Serializable crop rectangle whose JSON keys height, width, left and top map onto string
 * properties.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CropInfoEntity(
    @SerializedName("height")
    var imageHeight: String = "",
    @SerializedName("width")
    var imageWidth: String = "",
    @SerializedName("left")
    var left: String = "",
    @SerializedName("top")
    var top: String = ""

) : Serializable {
    /**
     * True only when all four values are empty, as in a default instance.
     */
    fun isNotCrop() = imageHeight.isEmpty() && imageWidth.isEmpty() && left.isEmpty() && top.isEmpty()
}
