/*
 * Expandable advice-tree node that wraps one AdviceEntity and shows its content as a single child
 * AdviceContentNode.
 */
package com.ralrofen.setting.adapter

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.ralrofen.common.data.entity.AdviceEntity

class AdviceTitleNode(val advice: AdviceEntity) : BaseExpandNode() {

    private var nodes: MutableList<BaseNode> = mutableListOf()

    init {
        nodes.clear()
        nodes.add(AdviceContentNode(advice.content))
        // Rows start collapsed, so only the title shows until the row is expanded.
        isExpanded = false
    }

    override val childNode: MutableList<BaseNode>
        get() = nodes
}
