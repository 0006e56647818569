/*
 * Plain class pairing a read-only MoreInfoStoryEntity with a mutable categoryName string.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.MoreInfoStoryEntity

class MoreInfoStateEvent(val moreInfoStoryEntity: MoreInfoStoryEntity, var categoryName: String) {
}
