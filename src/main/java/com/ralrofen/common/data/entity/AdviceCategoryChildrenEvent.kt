/*
 * Leaf node for a category entry in the adapter tree; every field has a default, so it can be
 * built with no arguments.
 */
package com.ralrofen.common.data.entity

import com.chad.library.adapter.base.entity.node.BaseNode

data class AdviceCategoryChildrenEvent(
    var category: String = "",
    var categoryParentId: String = "",
    var children: List<Any> = arrayListOf(),
    var cid: String = "",
    var id: String = "",
    var title: String = "",
    var topPopular: Int = 0,
    var cnt: String = ""
) : BaseNode() {
    /**
     * Returning null makes the adapter treat this as a leaf, even when children holds items.
     */
    override val childNode: MutableList<BaseNode>?
        get() = null
}
