package com.ralrofen.common.widget.gallery

/**
 * One gallery tile: a photo from the media store (type "image"), or the "camera" or
 * "image_folder" tile. path may be a content uri; truePath is the file path.
 */
data class GalleryModel(
    var id: Long = 0,
    var name: String? = null,
    var path: String? = null,
    var truePath: String? = null,
    var originPath: String? = null,
    var originUrl: String? = null,
    var width: Int = 0,
    var height: Int = 0,
    var time: Long = 0,
    var type: String = "",
    var hasCrop: Boolean = false
)
