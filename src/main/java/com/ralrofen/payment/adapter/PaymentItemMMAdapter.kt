/*
 * Binds each subscription option to a price card whose wording depends on the period: more than
 * one month, exactly one month, or, for month values of zero or below, a week. The period picks
 * the total-price format, the unit label and the type label together. The per-month text, save
 * tag, best-value badge and invite line are set independently of the period. The save tag can show
 * only when the adapter is built with showSaveTip set, which defaults to false.
 */
package com.ralrofen.payment.adapter

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.payment.R
import com.ralrofen.payment.modle.SkuShowTextBean
import kotlin.math.absoluteValue

class PaymentItemMMAdapter(
    layoutResId: Int,
    data: MutableList<SkuShowTextBean>,
    private val showSaveTip: Boolean = false
) :
    BaseQuickAdapter<SkuShowTextBean, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: SkuShowTextBean) {
        if (item.topTip.isNotEmpty()) {
            holder.setText(R.id.tvBestValue, item.topTip)
            holder.setVisible(R.id.tvBestValue, true)
        } else {
            val bestValueTextView = holder.getView<TextView>(R.id.tvBestValue)
            bestValueTextView.visibility = View.INVISIBLE
        }

        // The count is shown without its sign, while the week branch below takes every month of
        // zero or less, so month -2 shows 2 beside the week labels.
        holder.setText(R.id.tvMoNum, item.month.absoluteValue.toString())
        if (item.month > 1) {
            // Only the multi-month format gets the month count as a third argument; e.g. month 12
            // fills it with paySumPrice, priceCurrencyCode and 12.
            holder.setText(
                R.id.tvPrice,
                String.format(
                    string(R.string.label_mm_total_price),
                    item.paySumPrice, item.priceCurrencyCode, item.month
                )
            )
            holder.setText(R.id.tvMo, context.getString(R.string.label_months))
            holder.setText(R.id.tvType, string(R.string.label_mm_type_moth))
        } else if (item.month > 0) {
            holder.setText(
                R.id.tvPrice,
                String.format(
                    string(R.string.label_mm_total_price_mon),
                    item.paySumPrice, item.priceCurrencyCode
                )
            )
            holder.setText(R.id.tvMo, context.getString(R.string.label_month))
            holder.setText(R.id.tvType, string(R.string.label_mm_type_moth))
        } else {
            holder.setText(
                R.id.tvPrice,
                String.format(
                    string(R.string.label_mm_total_price_week),
                    item.paySumPrice, item.priceCurrencyCode
                )
            )
            holder.setText(R.id.tvMo, context.getString(R.string.label_week))
            holder.setText(R.id.tvType, string(R.string.label_mm_type_week))
        }

        // tvSave is gone when paySave is empty. Otherwise its text is set, but the tag stays gone
        // unless showSaveTip is true.
        if (!TextUtils.isEmpty(item.paySave)) {
            holder.setText(
                R.id.tvSave,
                item.paySave
            )
            holder.setGone(R.id.tvSave, !showSaveTip)
        } else {
            holder.setGone(R.id.tvSave, true)
        }


        holder.getView<ConstraintLayout>(R.id.clRoot).apply {
            isSelected = item.isSelect
        }
        val bestValueTextView = holder.getView<View>(R.id.tvBestValue)
        // The badge background follows selection even when the badge itself is invisible.
        if (item.isSelect) {
            bestValueTextView.setBackgroundResource(R.drawable.shape_mm_best_value_bg)
        } else {
            bestValueTextView.setBackgroundResource(R.drawable.shape_mm_best_value_bg_unselect)
        }

        // The per-month text comes from payMoPriceMMFormat whatever the period, unlike the total,
        // which is formatted per branch above.
        holder.setText(R.id.tvMoPrice, item.payMoPriceMMFormat)

        val inviteFreeDayView = holder.getView<TextView>(R.id.tvInviteFreeDayTip)
        // The day count fills the format as a string, so 7 becomes "7"; zero or less removes the
        // line.
        if (item.inviteFreeDay > 0) {
            inviteFreeDayView.text = String.format(string(R.string.label_invite_free_day), item.inviteFreeDay.toString())
            inviteFreeDayView.visible()
        } else {
            inviteFreeDayView.gone()
        }
    }
}
