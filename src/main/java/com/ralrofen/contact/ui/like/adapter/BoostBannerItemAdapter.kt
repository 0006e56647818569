package com.ralrofen.contact.ui.like.adapter

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.contact.R

class BoostBannerItemAdapter : BaseItemProvider<ListUserEntity>() {
    override fun getLayoutId(): Int {
        return R.layout.item_boost_banner
    }

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
    }

    /**
     * View type 2 keeps this provider distinct from CommonMatchAdapter, which uses 1.
     */
    override fun getItemViewType(): Int {
        return 2
    }
}
