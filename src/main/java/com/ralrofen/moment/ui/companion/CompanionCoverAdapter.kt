/*
 * Binds each TypeEntity as a cover thumbnail, marking the entry whose key equals chooseKey as
 * selected. The entry with key -1 also shows an update-cover label that calls onUpdateCover.
 * setKey changes the selection and rebinds every row.
 */
package com.ralrofen.moment.ui.companion

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R

class CompanionCoverAdapter(
    private var chooseKey: Long, private var onUpdateCover: () -> Unit
) : BaseQuickAdapter<TypeEntity, BaseViewHolder>(R.layout.item_companion_cover) {


    override fun convert(holder: BaseViewHolder, item: TypeEntity) {
        val ivPic: ImageView = holder.getView(R.id.iv_pic)
        val ivChoose: ImageView = holder.getView(R.id.iv_choose)
        val tvUpdateCover: TextView = holder.getView(R.id.tv_update_cover)

        // Only the entry keyed -1 shows the label. This is set on every bind so that reused
        // holders don't keep it.
        tvUpdateCover.visible(item.key == -1L)
        ivPic.load(item.value, "option_corner")
        ivChoose.isSelected = chooseKey == item.key

        tvUpdateCover.click {
            onUpdateCover()
        }
    }

    fun setKey(key: Long) {
        chooseKey = key
        // A full refresh rebinds both the old and the new selected row. For example, moving from
        // key 3 to key 5 changes the selection state of two rows.
        notifyDataSetChanged()
    }
}
