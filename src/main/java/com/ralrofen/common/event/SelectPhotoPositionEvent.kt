package com.ralrofen.common.event

import com.ralrofen.common.data.entity.PhotoEntity

/**
 * Description：select photo position
 */
class SelectPhotoPositionEvent(
    val photoEntity: PhotoEntity,
    @get:JvmName("isSelectValue")
    val isSelect: Int
) {

    /**
     * The same value as the property; its JVM getter is renamed so the two do not clash.
     */
    fun isSelect(): Int {
        return isSelect
    }
}
