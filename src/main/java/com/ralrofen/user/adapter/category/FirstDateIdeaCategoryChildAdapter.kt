/*
 * Draws a selectable child option row for view type 1. It shows the category text, reflects
 * entity.isSelected on the checkbox image's selected state, and sends the bound entity to the
 * constructor's listener when the root row is tapped.
 */
package com.ralrofen.user.adapter.category

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.PerfectDataCategoryChildEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R

class FirstDateIdeaCategoryChildAdapter(
    private val onItemClickListener: (PerfectDataCategoryChildEntity) -> Unit = {}
) : BaseItemProvider<Any>() {

    override val itemViewType: Int
        get() = 1

    override val layoutId: Int
        get() = R.layout.item_first_date_idea_category_child

    override fun convert(helper: BaseViewHolder, item: Any) {
        // Only PerfectDataCategoryChildEntity items may reach this type, or the cast throws
        // ClassCastException.
        val entity = item as PerfectDataCategoryChildEntity
        helper.setText(R.id.title, entity.category)
        helper.getView<ImageView>(R.id.checkbox)
            .isSelected = entity.isSelected
        // The click is bound again on each bind, so a recycled row reports the entity it currently
        // shows.
        helper.getView<View>(R.id.rlRoot)
            .click {
                onItemClickListener(entity)
            }
    }
}
