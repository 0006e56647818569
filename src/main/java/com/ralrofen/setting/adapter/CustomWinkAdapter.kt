/*
 * Lists custom wink entries, starting with no data. Each row shows its text and a pending label,
 * and tapping the more icon forwards the row's position to onMoreBtnClick.
 */
package com.ralrofen.setting.adapter

import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.CustomWinkEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R

class CustomWinkAdapter(
    private val onMoreBtnClick: (position: Int) -> Unit,
) : BaseQuickAdapter<CustomWinkEntity, BaseViewHolder>(R.layout.item_custom_wink, null) {

    override fun convert(holder: BaseViewHolder, item: CustomWinkEntity) {
        holder.getView<TextView>(R.id.tvContent).text = item.content

        // Status 1 hides the pending label; any other status leaves it visible.
        val isGone = item.status == 1
        holder.setGone(R.id.tvPending, isGone)
        holder.getView<View>(R.id.ivMore).click {
            onMoreBtnClick.invoke(getItemPosition(item))
        }
    }

}
