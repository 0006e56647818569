/*
 * Binds each string of the list to the tv_title view of the row layout given at construction.
 */
package com.ralrofen.user.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * 免费权限: one title per row.
 */
class AuthorityFreeAdapter(layoutResId: Int, data: MutableList<String>) : BaseQuickAdapter<String, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(com.ralrofen.user.R.id.tv_title, item)
    }
}
