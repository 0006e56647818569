/*
 * One reply on a draft bottle, with Gson keys mapped to id, date, text and ownership fields.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class DraftBottleReplyEntity : Serializable {
    @SerializedName("bottle_comment_id")
    var commentId = "0"

    @SerializedName("comment_date")
    var commentDate = ""

    @SerializedName("descr")
    var descr = ""

    @SerializedName("owner_id")
    var ownerId: String? = null

    @SerializedName("relevance_id")
    var relevanceId: String? = null

    @SerializedName("timestamp")
    var timestamp: String? = null

    /**
     * These fields have no SerializedName, so Gson matches the JSON keys "showTime" and "picture"
     * by field name.
     */
    var showTime: Int = 0

    var picture: DraftBottlePhotoEntity? = null

}
