/*
 * Binds integer invite-size options to single-choice rows, taking each title from
 * CompanionTypeManager's companionInviteType by the option value. A row's checkbox is selected
 * when its value equals the one stored by setSelect, which then rebinds every row.
 */
package com.ralrofen.moment.ui.companion

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.libs.extend.gone

class InviteSizeAdapter : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.dialog_bottom_select_item) {

    /**
     * -1 leaves every row unchecked until setSelect is called.
     */
    private var inviteSizeType = -1

    override fun convert(holder: BaseViewHolder, item: Int) {
        val tvTitle = holder.getView<TextView>(R.id.title)
        val tvGold = holder.getView<TextView>(R.id.tvGold)
        // The shared row layout has a gold label that these rows never show.
        tvGold.gone()
        val imageView = holder.getView<ImageView>(R.id.checkbox)
        imageView.setImageResource(R.drawable.choice_single_selector)
        tvTitle.text = CompanionTypeManager.instance.companionInviteType[item]
        imageView.isSelected = inviteSizeType == item
    }

    fun setSelect(inviteSizeType: Int) {
        this.inviteSizeType = inviteSizeType
        notifyDataSetChanged()
    }

}
