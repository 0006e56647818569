/*
 * Binds one coin-spending record per row, showing the time, a sentence with the spent amount
 * followed by a clickable username, and the negative coin total.
 */
package com.ralrofen.user.adapter

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.CoinsSpentRecordEntity
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R

/**
 * 我的硬币 花费记录
 */
class CoinsSpentRecordAdapter : BaseQuickAdapter<CoinsSpentRecordEntity, BaseViewHolder>(R.layout.item_coins_spent_record) {
    override fun convert(holder: BaseViewHolder, item: CoinsSpentRecordEntity) {

        // created is multiplied by 1000, so it is treated as seconds and passed on as
        // milliseconds.
        val spentTime = com.ralrofen.common.util.DateUtils.getConversationTime(item.created.times(1000L))
        holder.setText(R.id.tvTime, spentTime)
        val profileName = holder.getView<TextView>(R.id.tvContent)
        // The label resource is a format string that takes the coin count as text.
        val stringByOtherId = String.format(string(R.string.label_spend_coins_view_user), item.coins.toString())
        val clickColorBlue = context.color(com.ralrofen.common.R.color.text_theme_protocol)
        profileName.buildSpannableString {
            addText(stringByOtherId, true)
            // Only the username is coloured and clickable. A tap opens the profile when
            // isShowProfile is 1 and otherwise shows an unavailable toast.
            addText(item.username, true) {
                config(
                        clickColorBlue,
                        true,
                        false
                ) {
                    if (item.isShowProfile == 1) {
                        goProfile(userId = item.profId, from = "Spent_Record")
                    } else {
                        ToastUtils.textToast(string(R.string.label_user_unavailable_tip))
                    }
                }
            }
        }
        // The singular form is used for 1 or less, so 5 gives "-5 coins", 1 gives "-1 coin" and 0
        // gives "-0 coin".
        if (item.coins > 1) {
            holder.setText(R.id.tvCoins, "-${item.coins} coins")
        } else {
            holder.setText(R.id.tvCoins, "-${item.coins} coin")
        }
    }
}
