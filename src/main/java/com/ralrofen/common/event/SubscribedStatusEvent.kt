/*
 * Pairs a story entity with a mutable category name, and as a plain class it compares by identity.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.MoreInfoStoryEntity

class SubscribedStatusEvent(val moreInfoStoryEntity: MoreInfoStoryEntity, var categoryName: String)
