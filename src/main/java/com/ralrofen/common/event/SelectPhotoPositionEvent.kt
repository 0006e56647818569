package com.ralrofen.common.event

import com.ralrofen.common.data.entity.PhotoEntity

/**
 * Description：select photo position
 */
class SelectPhotoPositionEvent(
    val photoEntity: PhotoEntity,
    private val isSelect: Int
) {

    /**
     * isSelect stays private because a public val would emit a clashing JVM getter.
     */
    fun isSelect(): Int {
        return isSelect
    }
}
