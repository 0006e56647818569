/*
 * Binds auto-message entries to item_auto_message rows. The selection mark and text colour come
 * from two sources: the adapter-wide isOpenAutoMessage flag and each item's status. Tapping the
 * more icon hands the row's current position to onMoreBtnClick. The flag is read only while a row
 * binds, so rows that are already bound keep their old look until they are bound again.
 */
package com.ralrofen.setting.adapter

import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AutoMessageItemEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.setting.R

class AutoMessageAdapter(
    data: MutableList<AutoMessageItemEntity>,
    var isOpenAutoMessage: Boolean,
    private val onMoreBtnClick: (position: Int) -> Unit,
) : BaseQuickAdapter<AutoMessageItemEntity, BaseViewHolder>(
    R.layout.item_auto_message,
    data = data
) {
    override fun convert(holder: BaseViewHolder, item: AutoMessageItemEntity) {
        val ivSelect = holder.getView<ImageView>(R.id.ivSelect)
        val tvContent = holder.getView<TextView>(R.id.tvContent)
        val ivMore = holder.getView<ImageView>(R.id.ivMore)

        context.let {
            when { //如果没开启生成自动消息，默认不选中 反之，根据status自行判断状态
                // A status of 1 means selected; any other value, such as 0, leaves the mark clear.
                isOpenAutoMessage -> {
                    ivSelect.isSelected = item.status == 1
                    tvContent.setTextColor(it.color(com.ralrofen.libs.R.color.text_theme))
                }
                else -> {
                    ivSelect.isSelected = false
                    tvContent.setTextColor(it.color(com.ralrofen.common.R.color.color_666666))
                }
            }
        }

        tvContent.text = item.content.replaceBlankLeaveOne("\t")

        ivMore.click {
            // The position is looked up at tap time, so it stays right after rows above it are
            // inserted or removed.
            onMoreBtnClick.invoke(getItemPosition(item))
        }
    }

}
