/*
 * Expandable tree node for the node adapter library whose children are the category count entries;
 * the list field is carried but never exposed as children.
 */
package com.ralrofen.common.data.entity

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode

data class AddAdviceCategoryEntity(
    val categoryCnt: List<AdviceCategoryCntEvent> = arrayListOf(),
    val list: ArrayList<AdviceCategoryEntity> = ArrayList()
): BaseExpandNode() {
    init {
        // Starts collapsed, so the count rows stay hidden until the node is expanded.
        isExpanded = false
    }

    /**
     * Builds a new mutable copy on each read, so edits to it do not change categoryCnt.
     */
    override val childNode: MutableList<BaseNode>
        get() = categoryCnt.toMutableList<BaseNode>()
}
