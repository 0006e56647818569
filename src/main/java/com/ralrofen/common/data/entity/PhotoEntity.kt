package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A photo of a user's albums. status 0 is under review; about is the caption and aboutPending a
 * caption still under review. isSelect, useCache and truePath are kept on the device only.
 */
data class PhotoEntity(
    var id: String = "",
    var url: String = "",
    var attachId: String = "",
    var path: String = "",
    var truePath: String = "",
    var originalUrl: String = "",
    var status: Int = 1,
    var type: Int = 0,
    var about: String = "",
    var aboutPending: String = "",
    var liked: Int = 0,
    var likeCnt: Int = 0,
    var commentCnt: Int = 0,
    var isAvatar: Int = 0,
    var albumId: Int = 0,
    var cropInfo: CropInfoEntity? = null,
    var isSelect: Boolean = false,
    var useCache: Boolean = true
) : Serializable {
    constructor(image: String) : this() {
        this.image = image
    }

    /** The id of the user the photo belongs to. */
    var userId: String = ""

    /** Whether this photo is the owner's avatar. */
    var avatar: Boolean = false

    /** The drawable of a tile that stands in for photos (no photos, a locked album); 0 otherwise. */
    var localImage: Int = 0

    /** The picture's size in pixels, as the server gives it (a music cover's, for one). */
    var height: Int = 0
    var width: Int = 0

    /** The picture to show large; the photo's url when none of its own was given. */
    var image: String = ""
        get() = field.ifEmpty { url }
}
