/*
 * Carries gallery models and a photo type; four optional fields default to null, false, empty
 * string or -1.
 */
package com.ralrofen.common.event

import com.ralrofen.common.widget.gallery.GalleryModel

data class SelectedMutablePhotoEvent(
    var photos: List<GalleryModel>,
    var photoType: Int,
    var about: String? = null,
    var isUpdatePhoto: Boolean = false,
    var openFrom: String = "",
    var customAlbumId: Int = -1,
)
