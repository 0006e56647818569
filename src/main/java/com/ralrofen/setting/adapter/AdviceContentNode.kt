/*
 * Leaf advice-tree node holding one advice text and reporting no children.
 */
package com.ralrofen.setting.adapter

import com.chad.library.adapter.base.entity.node.BaseNode

class AdviceContentNode(val content: String) : BaseNode() {

    override val childNode: MutableList<BaseNode>?
        get() = null
}
