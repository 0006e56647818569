/*
 * Category node for a tree adapter that can expand; it starts collapsed and shows its children
 * list when expanded.
 */
package com.ralrofen.common.data.entity

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode

data class AdviceCategoryEntity(
    val category: String,
    val categoryParentId: String = "0",
    val children: ArrayList<AdviceCategoryChildrenEvent> = arrayListOf(),
    val cid: String = "0",
    val id: String = "0",
    val title: String,
    val topPopular: Int = 0
) : BaseExpandNode() {
    init {
        // 不默认展开
        isExpanded = false
    }

    /**
     * Each read builds a new list, so edits to it leave children unchanged.
     */
    override val childNode: MutableList<BaseNode>
        get() = children.toMutableList()
}
