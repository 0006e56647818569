package com.ralrofen.common.event

import com.ralrofen.common.widget.clip.ImageClipData

/**
 * 添加照片后用来裁剪添加
 */
data class CropByAddPhotoEvent(
    var imageClipData: ImageClipData,
    var photoType: Int,
    var captionText: String? = null,
)
