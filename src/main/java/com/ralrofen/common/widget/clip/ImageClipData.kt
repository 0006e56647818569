package com.ralrofen.common.widget.clip

import android.graphics.Bitmap

/**
 * One crop: the cropped bitmap and the file it was saved to, and the crop rectangle and rotation
 * in pixels of the bitmap that was shown.
 */
data class ImageClipData(
    var cropBitmap: Bitmap? = null,
    var imagePath: String = "",
    var originalPath: String = "",
    var crop_x: Int = 0,
    var crop_y: Int = 0,
    var crop_witdh: Int = 0,
    var crop_height: Int = 0,
    var angle: Int = 0
)
