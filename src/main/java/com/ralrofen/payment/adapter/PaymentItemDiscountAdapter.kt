/*
 * Binds each subscription option to a discount-style price card. For activity options, the card
 * shows the introductory prices beside the regular per-month price struck through. Rows are
 * recycled, so each view's text, visibility and color is set on every bind. Selection drives both
 * the root's selected state and the divider styling around the card.
 */
package com.ralrofen.payment.adapter

import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.payment.R
import com.ralrofen.payment.modle.SkuShowTextBean

class PaymentItemDiscountAdapter(layoutResId: Int, data: MutableList<SkuShowTextBean>) :
    BaseQuickAdapter<SkuShowTextBean, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: SkuShowTextBean) {
        // INVISIBLE rather than gone keeps the badge's space, so cards with and without a top tip
        // line up.
        if (item.topTip.isNotEmpty()) {
            holder.setText(R.id.tvBestValue, item.topTip)
            holder.setVisible(R.id.tvBestValue, true)
        } else {
            val tvOldPriceMonthAvg = holder.getView<TextView>(R.id.tvBestValue)
            tvOldPriceMonthAvg.visibility = View.INVISIBLE
        }

        holder.setText(R.id.tvMoNum, item.month.toString())
        // The save tag shows for any multi-month option, and for a one-month option only when it
        // is an activity; e.g. month 1 without activity hides it but keeps its space.
        if (item.month > 1) {
            holder.setText(R.id.tvMo, context.getString(R.string.label_months))
            holder.getView<TextView>(R.id.tvSave).visibility = View.VISIBLE
        } else {
            holder.setText(R.id.tvMo, context.getString(R.string.label_month))
            if (item.isActivity) {
                holder.getView<TextView>(R.id.tvSave).visibility = View.VISIBLE
            } else {
                holder.getView<TextView>(R.id.tvSave).visibility = View.INVISIBLE
            }
        }

        val tvOldPriceMonthAvg = holder.getView<TextView>(R.id.tvOldPriceMonthAvg)
        // Activity options show the introductory total, per-month and save values, with the
        // regular per-month price as the struck old price. Other options show the regular values
        // and hide the old price.
        if (item.isActivity) {
            holder.setText(R.id.tvActivityMoPrice, item.introductorySumPrice)
            tvOldPriceMonthAvg.apply {
                text = item.payMoPrice
                visible(true)
            }
            // Strike-through is added to the paint flags already set on this text. It stays on a
            // recycled view, but the else branch hides that view.
            tvOldPriceMonthAvg.paint.flags = tvOldPriceMonthAvg.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            holder.setText(R.id.tvPriceMonthAvg, item.introductoryPayMoPrice)
            holder.setText(R.id.tvSave, item.activityPaySave)
        } else {
            holder.setText(R.id.tvActivityMoPrice, item.paySumPrice)
            tvOldPriceMonthAvg.invisible()
            holder.setText(R.id.tvPriceMonthAvg, item.payMoPrice)
            holder.setText(R.id.tvSave, item.paySave)
        }

        holder.getView<ConstraintLayout>(R.id.clRoot).apply {
            isSelected = item.isSelect
        }

        // A selected card gets a white middle divider and shows the top and bottom dividers. An
        // unselected card gets the color_eeeeee resource and removes both.
        if (item.isSelect) {
            holder.getView<View>(R.id.divide).setBackgroundColor(context.color(com.ralrofen.common.R.color.white))
            holder.setVisible(R.id.bottomDivide, true)
            holder.setVisible(R.id.topDivide, true)
        } else {
            holder.getView<View>(R.id.divide).setBackgroundColor(context.color(R.color.color_eeeeee))
            holder.setGone(R.id.bottomDivide, true)
            holder.setGone(R.id.topDivide, true)
        }

    }

}
