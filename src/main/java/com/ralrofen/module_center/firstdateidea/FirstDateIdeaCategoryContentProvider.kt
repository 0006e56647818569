/*
 * Binds the child rows of the idea category list, showing name and count. The child whose id
 * equals the adapter's categoryid is underlined, and taps are passed to chooseCategory.
 */
package com.ralrofen.module_center.firstdateidea

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.CategoryChildrenEntity
import com.ralrofen.common.extend.normalStyle
import com.ralrofen.common.extend.underline
import com.ralrofen.module_center.R

class FirstDateIdeaCategoryContentProvider(private val chooseCategory: (CategoryChildrenEntity) -> Unit) :
    BaseNodeProvider() {
    override val itemViewType: Int
        get() = 2
    override val layoutId: Int
        get() = R.layout.item_idea_second_title_item

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        if (item is CategoryChildrenEntity) {
            // The selection state lives on the adapter, so this provider reads categoryid from the
            // adapter rather than keeping its own copy.
            val titleAdapter = getAdapter() as FirstDateIdeaCategoryTitleAdapter
            val textView = helper.getView<TextView>(R.id.title)
            if (titleAdapter.categoryid == item.id) {
                textView.underline()
            } else {
                textView.normalStyle()
            }
            // For example, category "Food" with cnt 12 renders as "Food (12)".
            textView.text = "${item.category} (${item.cnt})"
        }
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
        super.onClick(helper, view, data, position)
        // This does not change the adapter's selection. The underline only moves once
        // setCategoryId is called on the adapter.
        chooseCategory.invoke(data as CategoryChildrenEntity)
    }
}
