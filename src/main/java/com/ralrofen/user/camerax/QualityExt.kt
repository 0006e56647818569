package com.ralrofen.user.camerax

import androidx.camera.core.AspectRatio
import androidx.camera.video.Quality

/** The preview ratio of a recording quality: 16:9 for UHD, FHD and HD, else 4:3. */
fun Quality.getAspectRatio(quality: Quality): Int =
    if (quality == Quality.UHD || quality == Quality.FHD || quality == Quality.HD) AspectRatio.RATIO_16_9 else AspectRatio.RATIO_4_3

/** The same ratio as a ConstraintLayout dimensionRatio, turned upright in portrait ("V,9:16"). */
fun Quality.getAspectRatioString(quality: Quality, portraitMode: Boolean): String {
    val (w, h) = if (getAspectRatio(quality) == AspectRatio.RATIO_16_9) 16 to 9 else 4 to 3
    return if (portraitMode) "V,$h:$w" else "H,$w:$h"
}
