package com.ralrofen.common.event

/**
 * Description：select more photo
 */
data class SelectMorePhotoAttachIdEvent(
    val photoAttachId: String
) {
}
