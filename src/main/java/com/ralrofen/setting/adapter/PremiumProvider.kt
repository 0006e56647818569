/*
 * Renders the tip rows of PrivacyItemAdapter and collapses them when the gold flag is set. The
 * adapter pushes that flag in through setIsGold and then rebinds, because the flag is read only
 * during convert.
 */
package com.ralrofen.setting.adapter

import android.view.View
import android.view.ViewGroup

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R

class PremiumProvider : BaseItemProvider<PrivacyItemAdapter.PrivacyItem>() {

    override val itemViewType: Int = PrivacyItemAdapter.ITEM_TYPE_TIP
    override val layoutId: Int = R.layout.item_setting_premium

    private var listener: ((View, Int, PrivacyItemAdapter.PrivacyItem) -> Unit)? = null

    private var isGold = false

    override fun convert(helper: BaseViewHolder, item: PrivacyItemAdapter.PrivacyItem) {
        // A 0×0 size hides the row without removing it from the list, so adapter positions stay
        // aligned with the data.
        if (isGold) {
            helper.itemView.layoutParams = ViewGroup.LayoutParams(0, 0)
        } else {
            helper.itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        helper.itemView.click {
            // The position is read when the tap happens, not when the row binds.
            listener?.invoke(it, helper.bindingAdapterPosition, item)
        }
    }

    fun setCheckClickListener(listener: ((View, Int, PrivacyItemAdapter.PrivacyItem) -> Unit)?) {
        this.listener = listener
    }

    fun setIsGold(isGold: Boolean) {
        this.isGold = isGold
    }
}
