/*
 * Bundles clip data, a photo type code and an optional caption that defaults to null.
 */
package com.ralrofen.common.event

import com.ralrofen.common.widget.clip.ImageClipData

data class ClipPhotoEvent(
    var imageClipData: ImageClipData,
    var photoType: Int,
    var captionText: String? = null,
)
