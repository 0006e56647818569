/*
 * Carries a photo entity, its type code, and an album id that defaults to -1.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.PhotoEntity

data class PhotoUploadSuccessEvent(
    var photo: PhotoEntity,
    var photoType: Int,
    var albumId: Int = -1
) {
}
