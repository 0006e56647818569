/*
 * Supplies view type 2 of a multi-type list with the item_boost_banner layout. convert reads
 * nothing from the entity, so every banner row looks the same.
 */
package com.ralrofen.contact.ui.like.adapter

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.contact.R

class BoostBannerItemAdapter : BaseItemProvider<ListUserEntity>() {
    override val layoutId: Int get() {
        return R.layout.item_boost_banner
    }

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
    }

    override val itemViewType: Int get() {
        return 2
    }
}
