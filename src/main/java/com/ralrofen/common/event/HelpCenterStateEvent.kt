/*
 * Plain class, not a data class, holding one read-only ItemHelpCenterEntity and compared by
 * reference.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.ItemHelpCenterEntity

class HelpCenterStateEvent(val itemHelpCenterEntity: ItemHelpCenterEntity) {
}
