/*
 * Serializable, Gson-mapped record of a blog picture: attachId plus url, both empty strings by
 * default.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BlogPictureInfoEntity(
    @SerializedName("attachId")
    var attachId: String = "",
    @SerializedName("url")
    var url: String = "") : Serializable {

    companion object {
        /**
         * A fixed value keeps Java deserialization of stored copies from depending on a computed
         * class ID.
         */
        private const val serialVersionUID = 1003468030927589567L
    }
}
