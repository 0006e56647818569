/*
 * Data class wrapping one read-only PhotoEntity; its equality follows that entity's equals.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.PhotoEntity

data class EditPhotoEvent(val photoEntity: PhotoEntity)
