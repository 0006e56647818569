/*
 * Holds a content id, user id and photo index, each with a default.
 */
package com.ralrofen.common.event

class PhotosNumberEvent(
    var contentId: String = "",
    var userId: String = "",
    var photoIndex: Int = 0
)
