/*
 * Holds one category entry as an expandable adapter node, with Gson reading the id and cnt keys.
 */
package com.ralrofen.common.data.entity

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.google.gson.annotations.SerializedName

data class CategoryChildrenEntity(
    var category: String,
    @SerializedName("id")
    var id: Long = 0,
    var label: String = "",
    var pid: String = "",
    @SerializedName("cnt")
    var cnt: Int = 0,
    var ageRange: Int = 0
) : BaseExpandNode() {

    /**
     * Fixed at null, so this node never carries children to expand.
     */
    override val childNode: MutableList<BaseNode>? = null
}
