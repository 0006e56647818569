/*
 * Wraps one photo feed entity in a data class, so equality compares that entity.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.TypePhotoFeedEntity

data class ShowOffYourStatusChangeEvent(
    var detailItem: TypePhotoFeedEntity
)
