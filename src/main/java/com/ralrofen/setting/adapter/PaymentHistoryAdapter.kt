package com.ralrofen.setting.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.setting.R

/**
 * Rows of the current subscription's details: each pair is a label and its value.
 */
class PaymentHistoryAdapter(layoutResId: Int, data: MutableList<Pair<String, String>>) :
    BaseQuickAdapter<Pair<String, String>, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: Pair<String, String>) {
        holder.setText(R.id.payment_detail_info_lab, item.first)
            .setText(R.id.payment_detail_info, item.second)
    }
}
