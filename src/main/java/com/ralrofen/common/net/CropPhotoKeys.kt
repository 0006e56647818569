package com.ralrofen.common.net

/**
 * Crop rectangle given as a top-left corner plus width and height.
 */
object CropPhotoKeys {
    const val TOP = "cropInfo[top]"
    const val LEFT = "cropInfo[left]"
    const val WIDTH = "cropInfo[width]"
    const val HEIGHT = "cropInfo[height]"
}
