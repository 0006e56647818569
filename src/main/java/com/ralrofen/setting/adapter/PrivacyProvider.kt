/*
 * Draws ordinary privacy rows as a RightCheckItem with a title, a check mark and optional tips.
 * Taps anywhere on the row are reported, with the row's position and item, to the listener that
 * the adapter installs.
 */
package com.ralrofen.setting.adapter

import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.widget.RightCheckItem
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R

class PrivacyProvider : BaseItemProvider<PrivacyItemAdapter.PrivacyItem>() {

    override val itemViewType: Int = PrivacyItemAdapter.ITEM_TYPE_PRIVACY_ITEM
    override val layoutId: Int = R.layout.item_setting_privacy

    private var isGold = false

    private var listener: ((View, Int, PrivacyItemAdapter.PrivacyItem) -> Unit)? = null

    override fun convert(helper: BaseViewHolder, item: PrivacyItemAdapter.PrivacyItem) {
        val checkItem = helper.getView<RightCheckItem>(R.id.check_item)
        checkItem.titleView.textSize = 16F
        checkItem.titleView.text = item.title
        checkItem.titleView.setTextColor(checkItem.color(com.ralrofen.common.R.color.profile_text_color))
        // The check view is made inert, so its state follows only item.isChecked and every tap
        // lands on checkItem's own handler below.
        checkItem.checkView.isEnabled = false
        checkItem.checkView.isClickable = false
        checkItem.checkView.visible()

        checkItem.click {
            listener?.invoke(it, helper.bindingAdapterPosition, item)
        }

        // This is set on every bind because a recycled view may still show another row's state.
        checkItem.isChecked = item.isChecked

        val itemTips = helper.getView<TextView>(R.id.item_tips)
        // Tips show only when they are non-empty, and they are wrapped in parentheses.
        itemTips.visible(!item.tips.isNullOrEmpty())
        itemTips.text = "(${item.tips})"
    }

    fun setCheckClickListener(listener: ((View, Int, PrivacyItemAdapter.PrivacyItem) -> Unit)?) {
        this.listener = listener
    }

    fun setIsGold(isGold: Boolean) {
        this.isGold = isGold
    }
}
