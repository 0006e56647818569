package com.ralrofen.common.event

/**
 * Progress of the photo upload: [currentIndex] of [totalNum] are done; [isFailed] when some failed.
 */
class UploadPhotoStatusEvent(
    var currentIndex: Int,
    var totalNum: Int,
    var isFailed: Boolean,
    var openFrom: String?,
    var needShowErrorPopup: Boolean
)
