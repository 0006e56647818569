/*
 * Holds a picture's height, width, thumbnail and url, all as strings defaulting to empty.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class DraftBottlePhotoEntity : Serializable {
    @SerializedName("height")
    var height = ""

    @SerializedName("width")
    var width = ""

    @SerializedName("thumb")
    var thumb = ""

    @SerializedName("url")
    var url = ""
}
