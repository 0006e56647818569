/*
 * Binds one subscription SKU tile per SkuShowTextBean, using a layout supplied by the caller. It
 * shows an optional top tip, the month count with a singular or plural label, and three
 * preformatted price strings. It then styles the tile by isSelect. A selected tile marks its root
 * selected, paints the middle divider white and shows the top and bottom dividers. An unselected
 * tile gets a grey divider and has those dividers gone.
 */
package com.ralrofen.payment.adapter

import android.view.View
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.color
import com.ralrofen.payment.R
import com.ralrofen.payment.modle.SkuShowTextBean

class SaveBigItemAdapter constructor(@LayoutRes layoutResId: Int, data: MutableList<SkuShowTextBean>) :
    BaseQuickAdapter<SkuShowTextBean, BaseViewHolder>(layoutResId,data) {
    override fun convert(holder: BaseViewHolder, item: SkuShowTextBean) {
        var view: View
        // An empty topTip makes the badge INVISIBLE rather than gone, so it still takes its space
        // in the tile.
        if (item.topTip.isNotEmpty()) {
            holder.setText(R.id.tvBestValue, item.topTip)
            holder.setVisible(R.id.tvBestValue, true)
        } else {
            view = holder.getView<TextView>(R.id.tvBestValue)
            view.visibility = View.INVISIBLE
        }
        holder.setText(R.id.tvMoNum, "${item.month}")
        // For example, month 1 (or 0) gets label_month and month 12 gets label_months.
        if (item.month > 1) {
            holder.setText(R.id.tvMo, context.getString(R.string.label_months))
        } else {
            holder.setText(R.id.tvMo, context.getString(R.string.label_month))
        }
        holder.setText(R.id.tvPriceMonthAvg, item.payMoPrice)
        holder.setText(R.id.tvSave, item.paySave)
        holder.setText(R.id.tvMoPrice, item.paySumPrice)
        view = holder.getView<ConstraintLayout>(R.id.clRoot)
        view.isSelected = item.isSelect
        // Both branches set every divider because holders are recycled; a tile going from selected
        // to unselected would otherwise keep the white divider and visible edges.
        if (item.isSelect) {
            holder.getView<View>(R.id.divide).setBackgroundColor(
                context.color(com.ralrofen.common.R.color.white)
            )
            holder.setVisible(R.id.bottomDivide, true)
            holder.setVisible(R.id.topDivide, true)
        } else {
            holder.getView<View>(R.id.divide)
                .setBackgroundColor(context.color(R.color.color_eeeeee))

            holder.setGone(R.id.bottomDivide, true)
            holder.setGone(R.id.topDivide, true)
        }
    }
}
