package com.ralrofen.user.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.BoostRecordEntity
import com.ralrofen.user.R

/**
 * Boost 使用记录: when each boost was used and the rank it reached.
 */
class BoostRecordAdapter(layoutResId: Int) : BaseQuickAdapter<BoostRecordEntity, BaseViewHolder>(layoutResId) {
    override fun convert(holder: BaseViewHolder, item: BoostRecordEntity) {
        holder.setText(R.id.tvBoostRecordTime, item.usedTime)
        holder.setText(R.id.tvBoostRecordStatus, "#${item.myRownum}")
    }
}
