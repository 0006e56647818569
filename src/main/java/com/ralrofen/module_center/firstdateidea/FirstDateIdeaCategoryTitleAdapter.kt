/*
 * Node adapter for a two-level category list: parent categories use the title provider and their
 * children use the content provider. It also holds the selected category id that the content
 * provider reads.
 */
package com.ralrofen.module_center.firstdateidea

import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.ralrofen.common.data.entity.CategoryChildrenEntity
import com.ralrofen.common.data.entity.FirstDateIdeaCategoryEntity

class FirstDateIdeaCategoryTitleAdapter(itemViewClick: (Int) -> Unit, chooseCategory: (CategoryChildrenEntity) -> Unit) :
    BaseNodeAdapter() {
    /**
     * Starts at 0, so no child is underlined until setCategoryId is called, unless a child has id
     * 0.
     */
    var categoryid: Long = 0L

    init {
        addNodeProvider(FirstDateIdeaCategoryTitleProvider(itemViewClick))
        addNodeProvider(FirstDateIdeaCategoryContentProvider(chooseCategory))
    }

    override fun getItemType(data: List<BaseNode>, position: Int): Int {
        val node = data[position]
        // These numbers match the providers' itemViewType values. Any other node type yields -1.
        return when {
            node is FirstDateIdeaCategoryEntity -> {
                1
            }
            node is CategoryChildrenEntity -> {
                2
            }
            else -> -1
        }
    }

    fun setCategoryId(categoryId: Long) {
        this.categoryid = categoryId
        // Does a full refresh so every visible child row re-checks its underline.
        notifyDataSetChanged()
    }
}
