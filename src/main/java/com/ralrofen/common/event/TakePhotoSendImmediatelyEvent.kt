/*
 * Carries a mutable list of gallery models, which Kotlin passes by reference rather than copying.
 */
package com.ralrofen.common.event

import com.ralrofen.common.widget.gallery.GalleryModel

class TakePhotoSendImmediatelyEvent(
    var galleryModels: MutableList<GalleryModel>
)
