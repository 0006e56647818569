/*
 * Data class pairing a DraftBottleEntity with a free-form string type, both mutable.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.DraftBottleEntity

data class DraftBottleEvent(var draftBottleEntity: DraftBottleEntity, var type: String)
