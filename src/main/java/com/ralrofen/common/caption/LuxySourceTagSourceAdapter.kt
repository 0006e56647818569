/*
 * Binds each caption tag string straight into its row's tvTag label; the adapter adds no click
 * handling of its own.
 */
package com.ralrofen.common.caption

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R

/**
 * The recommended caption tags, one label each.
 */
class LuxySourceTagSourceAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_luxy_caption_tag) {
    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.tvTag, item)
    }
}
