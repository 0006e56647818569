/*
 * Draws a category header row for view type 0, showing only the entity's category text, with no
 * click handling.
 */
package com.ralrofen.user.adapter.category

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.PerfectDataCategoryEntity
import com.ralrofen.user.R

class FirstDateIdeaCategoryItemAdapter : BaseItemProvider<Any>() {

    override val itemViewType: Int
        get() = 0

    override val layoutId: Int
        get() = R.layout.item_first_date_idea_category

    override fun convert(helper: BaseViewHolder, item: Any) {
        // A non-header item routed to type 0 makes this cast throw.
        val entity = item as PerfectDataCategoryEntity
        helper.setText(R.id.tvTitle, entity.category)
    }
}
