/*
 * Supplies a fixed list of twelve selectable icons to the grid and draws a checkmark on the entry
 * whose id matches lastSelectedId. The activity pushes the selected id through setDefault, which
 * rebinds every row. It receives taps through the callback registered with setItemClick, together
 * with the tapped row's position and icon id.
 */
package com.ralrofen.module_center.discreet

import android.annotation.SuppressLint
import android.widget.FrameLayout
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.DiscreetAppEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.drawable
import com.ralrofen.module_center.R

class DiscreetIconsAdapter :
    BaseQuickAdapter<DiscreetAppEntity, BaseViewHolder>(R.layout.item_discreet_icon) {

    /**
     * Stays null until setItemClick is called, and taps before then are ignored.
     */
    private var onItemClick: ((position: Int, iconId: Int) -> Unit)? = null

    //当前选中的图标id
    private var lastSelectedId: Int = 0

    init {
        // List order, not id, sets grid position: ids 6 to 11 fill the first two rows and ids 0 to
        // 5 fill the last two.
        val ls = listOf<DiscreetAppEntity>(
            //第一行
            DiscreetAppEntity(6, R.drawable.plan7),
            DiscreetAppEntity(7, R.drawable.plan8),
            DiscreetAppEntity(8, R.drawable.plan9, true),
            //第二行
            DiscreetAppEntity(9, R.drawable.plan10, true),
            DiscreetAppEntity(10, R.drawable.plan11),
            DiscreetAppEntity(11, R.drawable.plan12),
            //第三行
            DiscreetAppEntity(0, R.drawable.plan1, true),
            DiscreetAppEntity(1, R.drawable.plan2, true),
            DiscreetAppEntity(2, R.drawable.plan3, true),
            //第四行
            DiscreetAppEntity(3, R.drawable.plan4),
            DiscreetAppEntity(4, R.drawable.plan5),
            DiscreetAppEntity(5, R.drawable.plan6)
        )
        setList(ls)

    }

    fun setItemClick(onItemClick: (position: Int, iconId: Int) -> Unit) {
        this.onItemClick = onItemClick
    }

    /**
     * A new selection can move the checkmark between any two rows, so the whole list is rebound.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setDefault(lastSelectedId: Int) {
        this.lastSelectedId = lastSelectedId
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: DiscreetAppEntity) {
        val isGlod = UserManager.getInstance().user?.isGold
        holder.setVisible(
            R.id.tv_premium,
            false
        )
        val ivCheck = holder.getView<ImageView>(R.id.iv_check)
        val ivIcon = holder.getView<ImageView>(R.id.iv_discreet_icon)
        // Both branches set the background because recycled views keep the previous item's; a null
        // flag is treated like false and clears it.
        if (item.isWhiteBG != true) {
            holder.getView<FrameLayout>(R.id.fl_discreet_icon).background = null
        } else {
            holder.getView<FrameLayout>(R.id.fl_discreet_icon)
                .background = drawable(context, R.drawable.shape_discreet_icon_bg)
        }
        ivIcon.setImageResource(item.icon)
        // Exactly one row shows the selected box when lastSelectedId matches an entry; with an
        // unknown id, all rows show unselected.
        if (item.iconId == lastSelectedId) {
            ivCheck.setImageResource(com.ralrofen.common.R.drawable.icon_checkbox_selected)
        } else {
            ivCheck.setImageResource(com.ralrofen.common.R.drawable.icon_checkbox_unselected)
        }

        holder.itemView.click {
            // layoutPosition is read at click time, so it reflects the row's current place rather
            // than its place at bind.
            onItemClick?.invoke(holder.layoutPosition, item.iconId)

        }
    }
}
