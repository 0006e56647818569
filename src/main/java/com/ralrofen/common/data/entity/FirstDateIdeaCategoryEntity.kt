/*
 * Models a category node in an expandable tree list, with Gson filling fields by their JSON names
 * and children serving as child nodes.
 */
package com.ralrofen.common.data.entity

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.google.gson.annotations.SerializedName

data class FirstDateIdeaCategoryEntity(
    @SerializedName("category") val category: String = "",
    @SerializedName("children") var children: List<CategoryChildrenEntity> = ArrayList(),
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("label") val label: String = "",
    @SerializedName("cnt") val cnt: Int = 0
    ) : BaseExpandNode() {

    /**
     * Each new category starts collapsed.
     */
    init {
        isExpanded = false
    }

    /**
     * Each read builds a fresh mutable copy of children, so changes to the returned list leave
     * children unchanged.
     */
    override val childNode: MutableList<BaseNode>?
        get() = children.toMutableList()
}
