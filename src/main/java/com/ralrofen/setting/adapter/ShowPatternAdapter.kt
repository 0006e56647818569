/*
 * Lists the dots of a lock pattern preview, drawing each as a small circle whose background
 * reflects whether that dot is selected.
 */
package com.ralrofen.setting.adapter

import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ShowPatternItem
import com.ralrofen.setting.R

class ShowPatternAdapter(data: MutableList<ShowPatternItem>) :
    BaseQuickAdapter<ShowPatternItem, BaseViewHolder>(R.layout.item_lock_pattern_show, data) {

    override fun convert(holder: BaseViewHolder, item: ShowPatternItem) {
        val view = holder.getView<View>(R.id.vLockPatternItem)
        // Both states set a background, so recycled views never keep the previous dot's look.
        if (!item.isSelect) {
            view.setBackgroundResource(R.drawable.shape_lock_small_circle_normal)
        } else {
            view.setBackgroundResource(R.drawable.shape_lock_small_circle_selected)
        }
    }
}
