package com.ralrofen.common.event

import android.graphics.Bitmap

/**
 * A frame of the video was chosen as its cover.
 */
class ChangeCoverEvent(var bitmap: Bitmap)
