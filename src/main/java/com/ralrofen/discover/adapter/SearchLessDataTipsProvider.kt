/*
 * Shows a fixed tips layout for rows of view type 7; convert binds nothing, so every such row
 * looks the same whatever its item holds.
 */
package com.ralrofen.discover.adapter

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.discover.R

class SearchLessDataTipsProvider : BaseItemProvider<ListUserEntity>() {
    override val itemViewType = 7

    override val layoutId = R.layout.item_search_less_data_tips

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
    }

}
