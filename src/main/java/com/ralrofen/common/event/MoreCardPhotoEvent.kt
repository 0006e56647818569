/*
 * Plain class pairing a PhotoEntity with an integer photoPosition, compared by reference.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.PhotoEntity

class MoreCardPhotoEvent(val photoEntity: PhotoEntity, val photoPosition: Int) {
}
