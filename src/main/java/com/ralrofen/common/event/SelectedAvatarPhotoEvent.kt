package com.ralrofen.common.event

import com.ralrofen.common.widget.gallery.GalleryModel

/**
 * Description：select avatar photo
 */
data class SelectedAvatarPhotoEvent(
    var photo: GalleryModel,
    var photoType: Int
) {
}
