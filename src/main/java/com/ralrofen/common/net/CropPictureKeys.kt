package com.ralrofen.common.net

/**
 * Crop rectangle given as two corners: (x0, y0) top-left and (x1, y1) bottom-right.
 */
object CropPictureKeys {
    const val LEFT = "x0"
    const val TOP = "y0"
    const val RIGHT = "x1"
    const val BOTTOM = "y1"
}
