/*
 * Shows one row per ProfileCompletionEntity with its title, content and completion label. Taps on
 * rows that are not yet complete go to a position callback set through setOnItemPositionClick. A
 * row counts as complete when its completion text equals the profile_complete string resource;
 * such rows hide the arrow and ignore taps.
 */
package com.ralrofen.user.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.user.entity.ProfileCompletionEntity

class ProfileCompletionAdapter :
    BaseQuickAdapter<ProfileCompletionEntity, BaseViewHolder>(R.layout.item_profile_completion) {

    /**
     * Stays null until setOnItemPositionClick is called; taps before then do nothing.
     */
    private var onItemPositionClick: ((Int) -> Unit)? = null

    fun setOnItemPositionClick(onItemPositionClick: (Int) -> Unit) {
        this.onItemPositionClick = onItemPositionClick
    }

    override fun convert(holder: BaseViewHolder, item: ProfileCompletionEntity) {
        val tvTitle = holder.getView<TextView>(R.id.tv_title)
        val tvContent = holder.getView<TextView>(R.id.tv_content)
        val tvCompletion = holder.getView<TextView>(R.id.tv_completion)
        val ivArrowRight = holder.getView<ImageView>(R.id.iv_arrow_right)

        // The comparison is against localized text, so a row counts as complete only if its label
        // holds that exact resource string.
        val isCompletion = string(com.ralrofen.common.R.string.profile_complete) == item.completion
        val color = tvTitle.color(com.ralrofen.common.R.color.text_theme)
        tvTitle.buildSpannableString {
            addText(item.title) {
                config(color, false, false) {
                    if (!isCompletion) {
                        // bindingAdapterPosition is read at tap time, so the callback gets the
                        // row's current position even after items have moved.
                        onItemPositionClick?.invoke(holder.bindingAdapterPosition)
                    }
                }
            }
        }
        tvContent.text = item.content

        tvCompletion.text = item.completion

        ivArrowRight.visible(!isCompletion)

        holder.itemView.click {
            if (!isCompletion) {
                onItemPositionClick?.invoke(holder.bindingAdapterPosition)
            }
        }
    }
}
