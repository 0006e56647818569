/*
 * Binds each subscription option to a price card that shows its duration, per-month price, total
 * price, badges and selected state. Every view is set in both branches of its condition, so a
 * recycled row never keeps the previous option's text or visibility.
 */
package com.ralrofen.payment.adapter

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

class PaymentItemAdapter(layoutResId: Int, data: MutableList<SkuShowTextBean>, private val isShowSaveTip: Boolean = true) :
    BaseQuickAdapter<SkuShowTextBean, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: SkuShowTextBean) {
        // An empty top tip is made INVISIBLE rather than gone, so the card keeps the badge's space
        // and stays aligned with cards that show one.
        if (item.topTip.isNotEmpty()) {
            holder.setText(R.id.tvBestValue, item.topTip)
            holder.setVisible(R.id.tvBestValue, true)
        } else {
            val bestValueTextView = holder.getView<TextView>(R.id.tvBestValue)
            bestValueTextView.visibility = View.INVISIBLE
        }
        holder.setText(R.id.tvMoNum, item.month.toString())
        // Only the unit label depends on the count: singular for 1 or less, plural above 1. Both
        // branches set the same per-month price.
        if (item.month > 1) {
            holder.setText(R.id.tvMo, context.getString(R.string.label_months))
            holder.setText(R.id.tvPriceMonthAvg, item.payMoPrice)
        } else {
            holder.setText(R.id.tvMo, context.getString(R.string.label_month))
            holder.setText(R.id.tvPriceMonthAvg, item.payMoPrice)
        }

        val tvMoPrice = holder.getView<TextView>(R.id.tvMoPrice)
        // An activity option shows the introductory total and the half tip; any other option shows
        // the regular total and removes the tip from the layout.
        if (item.isActivity) {
            tvMoPrice.text = item.introductorySumPrice
            holder.getView<TextView>(R.id.tvHalfTip).visibility = View.VISIBLE
        } else {
            tvMoPrice.text = item.paySumPrice
            holder.getView<TextView>(R.id.tvHalfTip).visibility = View.GONE
        }

        holder.getView<ConstraintLayout>(R.id.clRoot).apply {
            isSelected = item.isSelect
        }

        val inviteFreeDayView = holder.getView<TextView>(R.id.tvInviteFreeDayTip)
        // The day count fills the format as a string, so 7 becomes "7" in the label; zero or less
        // hides the line.
        if (item.inviteFreeDay > 0) {
            inviteFreeDayView.text = String.format(string(R.string.label_invite_free_day), item.inviteFreeDay.toString())
            inviteFreeDayView.visible()
        } else {
            inviteFreeDayView.gone()
        }
    }
}
