/*
 * Every parameter has a default, so a no-argument instance has empty strings, count zero and
 * albumId -1.
 */
package com.ralrofen.common.event

data class DeleteProfilePhotoCommentEvent(
    var userId: String = "",
    var attachId: String = "",
    var photoCommentCnt: Int = 0,
    var albumId: Int = -1
)
