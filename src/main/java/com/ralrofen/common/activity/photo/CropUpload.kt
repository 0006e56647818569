package com.ralrofen.common.activity.photo

import com.ralrofen.common.widget.clip.ImageClipData

/**
 * Gives the crop the path of the photo it was cut from and hands it to the edit screen, which
 * crops a network photo on the server or passes the crop on.
 */
internal fun uploadCroppedPhoto(clipData: ImageClipData, activity: EditPhotoActivity) {
    clipData.originalPath = activity.imagePath.orEmpty()
    activity.cropPhoto(clipData)
}
