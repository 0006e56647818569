/*
 * Leaf tree node pairing a category id with its count text, never holding children.
 */
package com.ralrofen.common.data.entity

import com.chad.library.adapter.base.entity.node.BaseNode

data class AdviceCategoryCntEvent(val categoryId: String, val cnt: String): BaseNode() {
    override val childNode: MutableList<BaseNode>?
        get() = null
}
